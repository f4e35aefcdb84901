// Stand-in for the ads library's rewarded-video listener (the ads library is not served here).
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    /** The video has loaded. */
    void a();

    /** The video has opened. */
    void b();

    /** The video has started. */
    void c();

    /** The video has closed. */
    void d();

    /** The user left the app from the video. */
    void e();

    /** The video has played to its end. */
    void f();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
