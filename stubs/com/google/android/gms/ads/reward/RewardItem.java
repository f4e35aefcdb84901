// Stand-in for the ads library's reward item (the ads library is not served here); the code reads
// nothing from it.
package com.google.android.gms.ads.reward;

public class RewardItem {
}
