/*
 * Keeps Google Play Billing state as LiveData. The constructor gives every in-app and subscription
 * SKU an empty details entry and an empty state entry, then connects. A successful connection
 * calls refresh, which queries product details and owned purchases for both SKU types. The query
 * callbacks and onPurchasesUpdated hand purchases to processPurchases, which turns each into a
 * state number and acknowledges completed purchases that are not yet acknowledged. All values are
 * set with postValue, so observers receive them on the main thread. Only the SKUs given to the
 * constructor are tracked, and purchases of any other SKU are ignored.
 */
package app.map.billing;

import android.app.Application;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's view of Google Play Billing: per SKU, its product details and its purchase state as
 * LiveData. Purchase states: 0 not purchased, 1 pending, 2 purchased, 3 purchased and acknowledged.
 */
public final class BillingManager implements PurchasesUpdatedListener, BillingClientStateListener {
    public static volatile BillingManager instance;

    public final BillingClient billingClient;
    /**
     * Keyed by SKU. The keys are fixed in the constructor, and afterwards only the LiveData values
     * change.
     */
    public final Map<String, MutableLiveData<SkuDetails>> productDetails = new HashMap<>();
    /**
     * State numbers as in the class comment; each entry holds no value until the first query or
     * purchase update answers for it.
     */
    public final Map<String, MutableLiveData<Integer>> purchases = new HashMap<>();
    /** Set when a purchase flow has been launched. */
    public final MutableLiveData<Boolean> purchaseState = new MutableLiveData<>();
    /**
     * Fixed-size lists backed by the arrays passed to the constructor.
     */
    public final List<String> inAppSkus;
    public final List<String> subscriptionSkus;
    public final List<String> autoConsumeSkus;

    public BillingManager(Application application, String[] inAppSkus, String[] subscriptionSkus,
                          String[] autoConsumeSkus) {
        this.inAppSkus = Arrays.asList(inAppSkus);
        this.subscriptionSkus = Arrays.asList(subscriptionSkus);
        this.autoConsumeSkus = Arrays.asList(autoConsumeSkus);
        // A SKU listed under both types gets one pair of entries, because the second put replaces
        // the first.
        for (List<String> skus : Arrays.asList(this.inAppSkus, this.subscriptionSkus)) {
            for (String sku : skus) {
                productDetails.put(sku, new MutableLiveData<>());
                purchases.put(sku, new MutableLiveData<>());
            }
        }
        // Pending purchases must be enabled, or the billing library refuses to build the client.
        billingClient = BillingClient.newBuilder(application).setListener(this).enablePendingPurchases().build();
        // The result comes back through onBillingSetupFinished or onBillingServiceDisconnected on
        // this object.
        billingClient.startConnection(this);
    }

    /** Queries the product details and the purchases again, reconnecting first if needed. */
    public void refresh() {
        // When not connected, reconnecting is all this call does. The queries then run from
        // onBillingSetupFinished, which calls refresh again once setup succeeds.
        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
            return;
        }
        querySkuDetails(BillingClient.SkuType.INAPP, inAppSkus);
        querySkuDetails(BillingClient.SkuType.SUBS, subscriptionSkus);
        queryPurchases(BillingClient.SkuType.INAPP);
        queryPurchases(BillingClient.SkuType.SUBS);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            refresh();
        } else {
            // Nothing is retried here; the next refresh call starts a new connection.
            Log.e("FieldMate", "Billing failed: + " + billingResult.getDebugMessage());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // No reconnection is started here; the next refresh starts one.
        Log.i("FieldMate", "Billing service disconnected");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        // Only a successful update with a list changes states, so a cancelled or failed flow
        // leaves them as they were. Passing null skus means SKUs missing from this update keep
        // their states.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            processPurchases(list, null);
        }
    }

    private void querySkuDetails(String type, List<String> skus) {
        // A type with no SKUs is not queried.
        if (skus.isEmpty()) return;
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(skus)).setType(type).build();
        billingClient.querySkuDetailsAsync(params, (result, detailsList) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || detailsList == null) {
                Log.e("FieldMate", "Billing failed: + " + result.getDebugMessage());
                return;
            }
            for (SkuDetails details : detailsList) {
                // Details for a SKU without an entry are dropped.
                MutableLiveData<SkuDetails> data = productDetails.get(details.getSku());
                if (data != null) data.postValue(details);
            }
        });
    }

    private void queryPurchases(String type) {
        // Picks the list matching the type, so that only this type's SKUs can be reset to 0
        // afterwards.
        List<String> skus = type.equals(BillingClient.SkuType.SUBS) ? subscriptionSkus : inAppSkus;
        if (skus.isEmpty()) return;
        billingClient.queryPurchasesAsync(type, (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                processPurchases(list, skus);
            } else {
                Log.e("FieldMate", "Billing failed: + " + result.getDebugMessage());
            }
        });
    }

    /**
     * Sets each SKU's state from the purchases; with a full query (skus not null), the queried SKUs
     * that no purchase names become "not purchased". Purchased ones are acknowledged.
     */
    private void processPurchases(List<Purchase> list, List<String> skus) {
        // Collects every SKU named by any purchase, whatever its state, so none of them is reset
        // in the loop at the end.
        List<String> seen = new ArrayList<>();
        for (Purchase purchase : list) {
            for (String sku : purchase.getSkus()) {
                MutableLiveData<Integer> state = purchases.get(sku);
                // SKUs that have no entry are skipped.
                if (state == null) continue;
                seen.add(sku);
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                    state.postValue(1);
                } else if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    state.postValue(0);
                } else if (purchase.isAcknowledged()) {
                    state.postValue(3);
                } else {
                    state.postValue(2);
                    // State 2 is posted first. State 3 follows only when Play confirms the
                    // acknowledgement, so after a failed acknowledgement the SKU stays at 2 until
                    // the next query tries again.
                    acknowledge(purchase, state);
                }
            }
        }
        // Partial updates from onPurchasesUpdated stop here without resetting anything.
        if (skus == null) return;
        for (String sku : skus) {
            // get cannot return null here, because skus is one of the two lists whose SKUs were
            // all given entries in the constructor.
            if (!seen.contains(sku)) purchases.get(sku).postValue(0);
        }
    }

    private void acknowledge(Purchase purchase, MutableLiveData<Integer> state) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken()).build();
        // On any non-OK result the state stays at 2.
        billingClient.acknowledgePurchase(params, result -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                state.postValue(3);
            }
        });
    }
}
