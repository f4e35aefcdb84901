// Stand-in for the ads library's rewarded video (the ads library is not served here).
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void loadAd(String adUnitId, AdRequest request);

    void setRewardedVideoAdListener(RewardedVideoAdListener listener);

    /** Whether a video is loaded. */
    boolean a();

    /** Shows the loaded video. */
    void b();

    /** Pauses with the activity. */
    void a(Context context);

    /** Resumes with the activity. */
    void b(Context context);

    /** Destroys with the activity. */
    void c(Context context);
}
