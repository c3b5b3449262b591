/*
 * Purchase button handler on the home screen that starts the monthly trial subscription through
 * Google Play Billing. It branches on the fragment's premium flag: null means the state is unknown
 * and only a toast is shown, true does nothing, and false looks up the cached SKU details and
 * launches the billing flow.
 */
package app.map.dialog;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.HomeFragment;

import app.compat.FontCompatBase;
import app.map.billing.BillingManager;
import app.map.BillingInitializer;
import app.ui.AppManager;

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
        if (homeFragment.premium != null) {
            if (!homeFragment.premium.booleanValue()) {
                BillingInitializer billingInitializer = mainActivity.billingHelper;
                BillingManager session = (BillingManager) billingInitializer.billing;
                SkuDetails selectedSku = session.productDetails.get("monthly_with_trial").getValue();
                // When no details are cached for "monthly_with_trial", the click only logs an
                // error.
                if (selectedSku != null) {
                    BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(selectedSku).build();
                    // The flow is launched on the BillingInitializer's activity, not on the one
                    // held here.
                    BillingResult result = session.billingClient.launchBillingFlow(billingInitializer.activity, params);
                    // Response code 0 is BillingResponseCode.OK; any other code is logged with the
                    // debug message and leaves purchaseState untouched.
                    if (result.getResponseCode() != 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Billing failed: + ");
                        sb.append(result.getDebugMessage());
                        Log.e("FieldMate", sb.toString());
                        return;
                    }
                    // purchaseState is set to true as soon as the flow opens, before the purchase
                    // result is known.
                    session.purchaseState.setValue(Boolean.TRUE);
                    return;
                }
                Log.e("FieldMate", "SkuDetails not found for: monthly_with_trial");
                return;
            }
            return;
        }
        // The literal 1 is Toast.LENGTH_LONG, and the message comes from a string resource
        // translated at display time.
        Toast.makeText(view2.getContext(), FontCompatBase.translateString(AppManager.instance.appService.getResources().getString(R.string.bjihjiajkl)), 1).show();
    }
}
