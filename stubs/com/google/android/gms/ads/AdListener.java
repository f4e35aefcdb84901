// Stand-in for the ads library's banner listener (the ads library is not served here): the
// callbacks the code overrides, all empty.
package com.google.android.gms.ads;

public class AdListener {
    public void a() {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
