// Stand-in for the app's client of the store's billing service, which cannot be had here. It
// answers unpaid: setup succeeds, the inventory holds nothing, and a purchase flow ends as not
// bought (response -1005). Only a test's own call to reportPurchases(true) makes a purchase flow
// report the product as bought; nothing in the app calls it.
package com.zalrotro.korea.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class BillingHelper {
    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private static boolean purchasesReported = false;

    public BillingHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: makes the following purchase flows report the product as bought. */
    public static void reportPurchases(boolean reported) {
        purchasesReported = reported;
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(SetupFinishedListener listener) {
        listener.onSetupFinished(new BillingResult(BillingResult.OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            PurchaseFinishedListener listener, String developerPayload) {
        if (purchasesReported) {
            listener.onPurchaseFinished(new BillingResult(BillingResult.OK), new Purchase(sku, developerPayload));
        } else {
            listener.onPurchaseFinished(new BillingResult(BillingResult.USER_CANCELLED), null);
        }
    }

    public void consumeAsync(Purchase purchase, ConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new BillingResult(BillingResult.OK));
    }

    /** No purchase flow here waits for an activity result, so none is handled. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
