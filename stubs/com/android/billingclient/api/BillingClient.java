// Stand-in for Google Play Billing's client (com.android.billingclient:billing), which needs the Play Store.
// It connects at once and answers as an unpaid user: no purchases and no product details, unless a test's
// own call adds them (addProductForTest / addPurchaseForTest). A launched purchase flow buys nothing.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int ERROR = 6;
    }

    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();

    private boolean ready;

    /** For tests: a product that the store offers from now on. */
    public static void addProductForTest(SkuDetails details) {
        products.add(details);
    }

    /** For tests: a purchase that the store reports from now on. */
    public static void addPurchaseForTest(Purchase purchase) {
        purchases.add(purchase);
    }

    /** For tests: the store as a new one. */
    public static void resetForTest() {
        products.clear();
        purchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(BillingResult.of(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skus.contains(details.getSku()) && params.type.equals(details.getType())) {
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(BillingResult.of(BillingResponseCode.OK, ""), found);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        responseListener.onQueryPurchasesResponse(BillingResult.of(BillingResponseCode.OK, ""),
                new ArrayList<>(purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(BillingResult.of(BillingResponseCode.OK, ""));
    }

    /** The flow is accepted, but no purchase follows: nobody pays here. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) return BillingResult.of(BillingResponseCode.ERROR, "Not connected");
        return BillingResult.of(BillingResponseCode.OK, "");
    }

    public static final class Builder {
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }
}
