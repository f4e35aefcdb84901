// Stand-in for the ads library's mediation adapter class (the ads library is not served here);
// the code only names the class as the key of its request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
