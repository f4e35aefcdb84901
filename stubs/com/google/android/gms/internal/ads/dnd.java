// Stand-in for the ads library's entry point behind MobileAds, com.google.android.gms.ads.i (the
// ads library is not served here, and no ad service is rebuilt): initialising does nothing, and
// each caller gets a rewarded-video stand-in of its own.
package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.c;

public final class dnd {
    private static final dnd instance = new dnd();

    public static dnd a() {
        return instance;
    }

    public void a(Context context, String appId, dnm config, Object settingsListener) {
    }

    public c a(Context context) {
        return new c();
    }
}
