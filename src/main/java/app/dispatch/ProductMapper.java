package app.dispatch;

import androidx.arch.core.util.Function;

import com.android.billingclient.api.SkuDetails;

/**
 * Maps billing LiveData values for the home screen. 0: the product's price. 1: a purchase state
 * to premium (purchased and acknowledged). 2: the free trial period, e.g. "P1W". 3: the
 * product's title.
 */
public final class ProductMapper implements Function<Object, Object> {
    public final int mode;

    public ProductMapper(int mode) {
        this.mode = mode;
    }

    @Override
    public Object apply(Object value) {
        switch (mode) {
            case 1:
                return value != null && (Integer) value == 3;
            case 0:
                return value == null ? null : ((SkuDetails) value).getPrice();
            case 2:
                return value == null ? null : ((SkuDetails) value).getFreeTrialPeriod();
            default:
                return value == null ? null : ((SkuDetails) value).getTitle();
        }
    }
}
