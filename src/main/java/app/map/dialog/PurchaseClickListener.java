package app.map.dialog;

import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.SkuDetails;
import com.google.android.gms.internal.play_billing.zzco;
import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.HomeFragment;

import app.billing.PurchaseFlowParams;
import app.billing.PurchaseResult;
import app.compat.FontCompatBase;
import app.dispatch.BillingSession;
import app.map.BillingInitializer;
import app.purchase.SubscriptionUpdate;
import app.ui.AppManager;

import java.util.ArrayList;

/**
 * Starts the purchase of the "monthly_with_trial" subscription from the home screen.
 */
public final class PurchaseClickListener implements View.OnClickListener {

    public final HomeFragment fragment;
    public final MainActivity activity;
    public final RelativeLayout layout;

    public PurchaseClickListener(HomeFragment homeFragment, MainActivity mainActivity, RelativeLayout relativeLayout) {
        this.fragment = homeFragment;
        this.activity = mainActivity;
        this.layout = relativeLayout;
    }

    @Override
    public final void onClick(View view) {
        HomeFragment homeFragment = this.fragment;
        MainActivity mainActivity = this.activity;
        View view2 = this.layout;
        // A null premium shows a toast and starts nothing. A true premium also does nothing.
        if (homeFragment.premium != null) {
            if (!homeFragment.premium.booleanValue()) {
                BillingInitializer billingInitializer = mainActivity.billingHelper;
                BillingSession session = (BillingSession) billingInitializer.billing;
                androidx.lifecycle.C_2 liveData = (androidx.lifecycle.C_2) session.skuLiveData.get("monthly_with_trial");
                Object value = liveData.e;
                // A value identical to A_2.k_3 is treated as no SKU details.
                SkuDetails selectedSku = (SkuDetails) (value == androidx.lifecycle.A_2.k_3 ? null : value);
                if (selectedSku != null) {
                    ArrayList productDetailsParamsList = new ArrayList();
                    productDetailsParamsList.add(selectedSku);
                    boolean empty = productDetailsParamsList.isEmpty();
                    if (empty) {
                        throw new IllegalArgumentException("Details of the products must be provided.");
                    }
                    if (empty) {
                        throw null;
                    }
                    if (productDetailsParamsList.contains(null)) {
                        throw new IllegalArgumentException("SKU cannot be null.");
                    }
                    // With several SKUs, all must share one type and one package name, unless one
                    // of them is "play_pass_subs".
                    if (productDetailsParamsList.size() > 1) {
                        SkuDetails skuDetails = (SkuDetails) productDetailsParamsList.get(0);
                        String skuType = skuDetails.a();
                        int size = productDetailsParamsList.size();
                        for (int i = 0; i < size; i++) {
                            SkuDetails skuDetails2 = (SkuDetails) productDetailsParamsList.get(i);
                            if (!skuType.equals("play_pass_subs") && !skuDetails2.a().equals("play_pass_subs") && !skuType.equals(skuDetails2.a())) {
                                throw new IllegalArgumentException("SKUs should have the same type.");
                            }
                        }
                        String packageName = skuDetails.b.optString("packageName");
                        int size2 = productDetailsParamsList.size();
                        for (int i2 = 0; i2 < size2; i2++) {
                            SkuDetails skuDetails3 = (SkuDetails) productDetailsParamsList.get(i2);
                            if (!skuType.equals("play_pass_subs") && !skuDetails3.a().equals("play_pass_subs") && !packageName.equals(skuDetails3.b.optString("packageName"))) {
                                throw new IllegalArgumentException("All SKUs must have the same package name.");
                            }
                        }
                    }
                    PurchaseFlowParams params = new PurchaseFlowParams();
                    // hasPackageName is false when the first SKU's JSON has no or an empty
                    // "packageName".
                    params.hasPackageName = (empty || ((SkuDetails) productDetailsParamsList.get(0)).b.optString("packageName").isEmpty()) ? false : true;
                    boolean hasOldSkuInfo = !TextUtils.isEmpty(null);
                    hasOldSkuInfo |= !TextUtils.isEmpty(null);
                    if (hasOldSkuInfo && !TextUtils.isEmpty(null)) {
                        throw new IllegalArgumentException("Please provide Old SKU purchase information(token/id) or original external transaction id, not both.");
                    }
                    SubscriptionUpdate updateParams = new SubscriptionUpdate(2);
                    updateParams.oldToken = null;
                    params.updateParams = updateParams;
                    params.skuDetailsList = new ArrayList(productDetailsParamsList);
                    params.productDetailsList = zzco.zzl();
                    PurchaseResult result = session.billingClient.launchBillingFlow(billingInitializer.activity, params);
                    // Any response code other than 0 is logged, and purchaseState stays unchanged.
                    if (result.responseCode != 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Billing failed: + ");
                        sb.append(result.debugMessage);
                        Log.e("FieldMate", sb.toString());
                        return;
                    }
                    // Set once the flow has launched, before the user has finished paying.
                    session.purchaseState.j(Boolean.TRUE);
                    return;
                }
                // A missing SKU is only logged, and the user sees nothing.
                Log.e("FieldMate", "SkuDetails not found for: monthly_with_trial");
                return;
            }
            return;
        }
        // Shown only while premium is still null, with the long toast duration (1).
        Toast.makeText(view2.getContext(), FontCompatBase.translateString(AppManager.instance.appService.getResources().getString(R.string.bjihjiajkl)), 1).show();
    }
}
