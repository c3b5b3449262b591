/*
 * One Observer class serves five LiveData sources, and mode picks both how the target is cast and
 * what the emitted value means. Modes 0 to 2 write text lines of a HomeFragment, mode 3 stores the
 * premium flag and redraws, and any other mode copies a Boolean into a BillingInitializer.
 */
package app.map.dialog;

import androidx.lifecycle.Observer;

import app.compat.FontCompatBase;
import app.map.BillingInitializer;
import com.ralmerel.fieldmate.ui.HomeFragment;

public final class HomeLiveDataObserver implements Observer<Object> {

    // 0-3: HomeFragment updates, else BillingInitializer state
    public final Object target;
    /**
     * Mode is fixed at construction; if mode and target type do not match, the first onChanged
     * fails with ClassCastException.
     */
    public final int mode;

    public HomeLiveDataObserver(Object obj, int mode) {
        this.mode = mode;
        this.target = obj;
    }

    @Override
    public final void onChanged(Object obj) {
        switch (this.mode) {
            case 0:
                String str = (String) obj;
                HomeFragment homeFragment = (HomeFragment) this.target;
                if (str != null) {

                    homeFragment.infoLine1.setText(FontCompatBase.translateString(str));
                    return;
                } else {
                    // A null value leaves the line unchanged; getClass() only dereferences the
                    // fragment.
                    homeFragment.getClass();
                    return;
                }
            case 1:
                String str2 = (String) obj;
                HomeFragment homeFragment2 = (HomeFragment) this.target;
                if (str2 != null) {

                    homeFragment2.infoLine3.setText(str2);
                    return;
                } else {
                    homeFragment2.getClass();
                    return;
                }
            case 2:
                String str3 = (String) obj;
                HomeFragment homeFragment3 = (HomeFragment) this.target;
                homeFragment3.getClass();
                if (str3 != null) {
                    String str4 = "";
                    // P1W is the ISO-8601 period of one week. For "P1W" the line reads "7-day free
                    // trial. Cancel anytime.", and for any other period just "Cancel anytime.",
                    // with each part translated separately.
                    if (str3.equals("P1W")) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(FontCompatBase.translateString("7-day free trial."));
                        sb.append(" ");
                        str4 = sb.toString();
                    }
                    homeFragment3.infoLine2.setText(new StringBuilder(str4).append(FontCompatBase.translateString("Cancel anytime.")).toString());
                    return;
                }
                return;
            case 3:
                Boolean bool = (Boolean) obj;
                HomeFragment homeFragment4 = (HomeFragment) this.target;
                // The field is set before refreshPremiumState runs, and a null stored here is what
                // PurchaseClickListener treats as billing state not yet known.
                homeFragment4.premium = bool;
                homeFragment4.refreshPremiumState();
                return;
            default:
                ((BillingInitializer) this.target).listener = (Boolean) obj;
                return;
        }
    }
}
