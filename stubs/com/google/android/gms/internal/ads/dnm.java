// Stand-in for the ads library's request configuration (the ads library is not served here); the
// code never fills it.
package com.google.android.gms.internal.ads;

public final class dnm {
}
