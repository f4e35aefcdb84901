// Stand-in for the ads library's rewarded video (the ads library is not served here, and no ad
// service is rebuilt): a load always succeeds, and showing reports to the listener what a video
// watched to its end reports, so that the app's own code grants the reward.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class c implements RewardedVideoAd {
    private RewardedVideoAdListener listener;
    private boolean loaded;

    @Override
    public void loadAd(String adUnitId, AdRequest request) {
        loaded = true;
        if (listener != null) {
            listener.a();
        }
    }

    @Override
    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean a() {
        return loaded;
    }

    @Override
    public void b() {
        if (!loaded || listener == null) {
            return;
        }
        loaded = false;
        listener.b();
        listener.c();
        listener.f();
        listener.onRewarded(new RewardItem());
        listener.d();
    }

    @Override
    public void a(Context context) {
    }

    @Override
    public void b(Context context) {
    }

    @Override
    public void c(Context context) {
        listener = null;
    }
}
