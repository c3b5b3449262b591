/*
 * Prepares one of two attachments for a MainActivity, depending on mode. Mode 1 registers an empty
 * FragmentLifecycleCallbacks on the activity's FragmentManager and keeps the manager in billing.
 * Every other mode lazily creates the process-wide BillingManager from the application and the
 * static SKU lists below, and keeps that instead.
 */
package app.map;

import android.app.Application;

import androidx.fragment.app.FragmentManager;

import com.ralmerel.fieldmate.MainActivity;

import app.map.billing.BillingManager;

/**
 * BillingInitializer — Sets up in-app billing (default mode) or registers
 * fragment lifecycle callbacks (mode 1) for the given activity.
 */
public final class BillingInitializer {
    public Object listener;

    public final MainActivity activity;

    /**
     * Holds a FragmentManager in mode 1 and a BillingManager otherwise, so callers must cast it
     * according to the mode.
     */
    public final Object billing;

    public BillingInitializer(MainActivity activity, int mode) {
        switch (mode) {
            case 1: {
                this.activity = activity;

                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                this.billing = fragmentManager;

                // The anonymous subclass overrides nothing, so registering it receives fragment
                // events without acting on them.
                FragmentManager.FragmentLifecycleCallbacks listener = new FragmentManager.FragmentLifecycleCallbacks() {};
                this.listener = listener;

                // adds the listener to the fragment manager's lifecycle callbacks
                fragmentManager.registerFragmentLifecycleCallbacks(listener, false);
                return;
            }
            default: {
                this.activity = activity;

                listener = null;

                Application app = activity.getApplication();

                String[] inAppSkus = BillingInitializer.inAppSkus;
                String[] subscriptionSkus = BillingInitializer.subscriptionSkus;
                String[] extraSkus = BillingInitializer.extraSkus;

                // Double-checked locking on BillingManager.class: the first caller builds the
                // instance, and every later non-mode-1 construction reuses it with the SKU lists
                // it was first given.
                if (BillingManager.instance == null) {
                    synchronized(BillingManager.class) {
                        if (BillingManager.instance == null) {
                            BillingManager.instance = new BillingManager(app, inAppSkus, subscriptionSkus, extraSkus);
                        }
                    }
                }

                this.billing = BillingManager.instance;
                return;
            }
        }
    }

    public static final String[] inAppSkus = new String[0];
    /**
     * A single subscription SKU; the in-app and extra lists are empty.
     */
    public static final String[] subscriptionSkus = new String[] { "monthly_with_trial" };
    public static final String[] extraSkus = new String[0];
}
