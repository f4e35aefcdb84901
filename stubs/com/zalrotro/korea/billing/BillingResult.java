// Stand-in for the app's client of the store's billing service, which cannot be had here: the
// result of a billing call. 0 is success; -1005 is a purchase the user did not complete.
package com.zalrotro.korea.billing;

public class BillingResult {
    public static final int OK = 0;
    public static final int USER_CANCELLED = -1005;

    private final int response;

    public BillingResult(int response) {
        this.response = response;
    }

    public int getResponse() {
        return response;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
