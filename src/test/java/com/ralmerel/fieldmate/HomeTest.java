/*
 * Drives the launched app under Robolectric to check four areas: the home screen's subscription
 * offer and its subscribed look, the update check at start and on resume, the About screen with
 * its links and dialogs, and the tip dialogs on the map screens. Most tests first set the test
 * billing client or the update factory, then start the app through AppLauncher, so start-up reads
 * what they set. Small helpers open a drawer item, return the fragment the nav host shows, read a
 * TextView's text, take the next started intent, search a view tree by text and tap the map's
 * measure control. The billing singleton and the store stubs are reset around every test.
 */
package com.ralmerel.fieldmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.ralmerel.fieldmate.ui.AboutFragment;
import com.ralmerel.fieldmate.ui.HomeFragment;
import com.ralmerel.fieldmate.ui.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.map.billing.BillingManager;
import app.map.dialog.MapController;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/** Home and billing (B1), the update check (B2), About (B3) and the tips dialogs (B4). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class HomeTest {
    /**
     * Product details in the JSON form the store lists them. The first test's expected title,
     * trial line and price come from these fields: P1W is a one-week trial, shown as "7-day free
     * trial", and the price string is shown as given.
     */
    static final String PRODUCT = "{\"productId\":\"monthly_with_trial\",\"type\":\"subs\",\"price\":\"2,99 EUR\","
            + "\"title\":\"Monthly plan\",\"freeTrialPeriod\":\"P1W\"}";

    /**
     * Because it runs both before and after each test, no billing state or update setting left by
     * one test reaches the next test, here or in another class.
     */
    @Before
    @After
    public void newStore() {
        // The billing layer is a process-wide singleton: each test starts with a new one over a new store.
        BillingManager.instance = null;
        BillingClient.resetForTest();
        // No update is the default; the B2 tests set another availability before they start the
        // app.
        AppUpdateManagerFactory.setUpdateAvailabilityForTest(AppUpdateInfo.UPDATE_NOT_AVAILABLE);
    }

    /**
     * A purchase of the listed product with a fixed token. The state is written unchanged into
     * purchaseState, and the second argument is left empty.
     */
    static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"productId\":\"monthly_with_trial\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token-1\"}", "");
    }

    /**
     * Selects a drawer item as a tap would and lets queued main-thread work run so the navigation
     * completes. The test fails if the menu does not handle the id.
     */
    static Fragment open(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        AppLauncher.idle();
        return shown(main);
    }

    /**
     * The nav host's primary navigation fragment is the destination now on screen.
     */
    static Fragment shown(MainActivity main) {
        NavHostFragment host = (NavHostFragment) main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // ---- B1 Home ----

    @Test
    public void homeOffersTheSubscriptionToAnUnpaidUser() throws Exception {
        AppLauncher launcher = new AppLauncher();
        MainActivity main = launcher.start();
        HomeFragment home = (HomeFragment) shown(main);
        View root = home.getView();
        // The instance is kept so that the same one is read after the clicks. Its purchaseState
        // stays null until a purchase flow is launched.
        BillingManager billing = BillingManager.instance;

        assertEquals("Home screen description.", text(root.findViewById(R.id.descriptionText)));
        // premium has three values: FALSE for an unpaid user, TRUE for a subscriber and null when
        // the state is unknown (see anUnknownSubscriptionStateOnlyToasts).
        assertEquals(Boolean.FALSE, home.premium);
        assertEquals("Subscribe", home.upgradeButton.getText().toString());
        assertEquals(Color.WHITE, home.upgradeButton.getCurrentTextColor());
        assertEquals(View.GONE, home.premiumText.getVisibility());
        assertEquals(View.VISIBLE, home.infoLine1.getVisibility());
        assertEquals(View.VISIBLE, home.scroll.getVisibility());
        assertEquals(View.VISIBLE, home.icon.getVisibility());

        // The store has not listed the product yet: the button launches nothing.
        home.upgradeButton.performClick();
        assertNull(billing.purchaseState.getValue());

        // The store lists it; back on the screen its details show and the button launches the flow.
        BillingClient.addProductForTest(new SkuDetails(PRODUCT));
        // The product only shows after the activity pauses and resumes and the queued work is run,
        // as the next assertions check.
        launcher.main.pause().resume();
        AppLauncher.idle();
        assertEquals("Monthly plan", home.infoLine1.getText().toString());
        assertEquals("7-day free trial. Cancel anytime.", home.infoLine2.getText().toString());
        assertEquals("2,99 EUR", home.infoLine3.getText().toString());
        home.upgradeButton.performClick();
        assertEquals(Boolean.TRUE, billing.purchaseState.getValue());
        // Launching the flow buys nothing: the screen still offers the subscription.
        assertEquals(Boolean.FALSE, home.premium);
        assertEquals("Subscribe", home.upgradeButton.getText().toString());

        TextView link = root.findViewById(R.id.websiteLink);
        assertEquals("Manage Subscriptions", link.getText().toString());
        link.performClick();
        // The same link opens the store page for an unpaid user and subscription management for a
        // subscriber, as the next test shows.
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.url_play_store), store.getDataString());
    }

    @Test
    public void aSubscriberSeesTheSubscribedLookAndItsManagementLink() throws Exception {
        // The product and an acknowledged purchase are set before start, so the screen shows the
        // subscribed look on its first display.
        BillingClient.addProductForTest(new SkuDetails(PRODUCT));
        BillingClient.addPurchaseForTest(purchase(0));
        MainActivity main = new AppLauncher().start();
        HomeFragment home = (HomeFragment) shown(main);

        assertEquals(Boolean.TRUE, home.premium);
        assertEquals("Subscribed", home.upgradeButton.getText().toString());
        assertEquals(Color.BLACK, home.upgradeButton.getCurrentTextColor());
        assertEquals(View.VISIBLE, home.premiumText.getVisibility());
        assertEquals("Happy measuring!", home.premiumText.getText().toString());
        assertEquals(View.GONE, home.infoLine1.getVisibility());
        assertEquals(View.GONE, home.scroll.getVisibility());

        // For a subscriber a click on the button launches no purchase flow.
        home.upgradeButton.performClick();
        assertNull(BillingManager.instance.purchaseState.getValue());

        home.getView().findViewById(R.id.websiteLink).performClick();
        assertEquals(main.getString(R.string.url_manage_subscriptions), nextStarted().getDataString());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land-xxhdpi")
    public void aPhoneInLandscapeShowsOnlyTheOffer() {
        MainActivity main = new AppLauncher().start();
        HomeFragment home = (HomeFragment) shown(main);
        // The layout that was inflated is identified by the data binding object kept in the root
        // view's tag.
        assertTrue(home.getView().getTag(R.id.dataBinding) instanceof binding.HomeLandFragmentBinding);
        assertEquals(View.GONE, home.scroll.getVisibility());
        assertEquals(View.GONE, home.icon.getVisibility());
        assertEquals("Subscribe", home.upgradeButton.getText().toString());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-xhdpi")
    public void aTabletInLandscapeKeepsTheDescription() {
        MainActivity main = new AppLauncher().start();
        HomeFragment home = (HomeFragment) shown(main);
        assertTrue(home.getView().getTag(R.id.dataBinding) instanceof binding.HomeTabletLandFragmentBinding);
        assertEquals(View.VISIBLE, home.scroll.getVisibility());
        assertEquals(View.VISIBLE, home.icon.getVisibility());
    }

    @Test
    public void onlyAnAcknowledgedPurchaseCounts() throws Exception {
        // A pending purchase is not a subscription.
        BillingClient.addPurchaseForTest(purchase(4));
        MainActivity main = new AppLauncher().start();
        HomeFragment home = (HomeFragment) shown(main);
        assertEquals(Boolean.FALSE, home.premium);
        // The activity's billing helper reports FALSE too, so the pending purchase counts nowhere.
        assertEquals(Boolean.FALSE, main.billingHelper.listener);
    }

    @Test
    public void anUnknownSubscriptionStateOnlyToasts() throws Exception {
        BillingClient.addProductForTest(new SkuDetails(PRODUCT));
        MainActivity main = new AppLauncher().start();
        HomeFragment home = (HomeFragment) shown(main);
        // As before the store has answered.
        home.premium = null;
        // With premium unknown, the click only shows a toast. No flow is launched, so
        // purchaseState stays null.
        home.upgradeButton.performClick();
        assertEquals("Subscription status is not available yet.", ShadowToast.getTextOfLatestToast());
        assertNull(BillingManager.instance.purchaseState.getValue());
    }

    // ---- B2 Update check ----

    @Test
    public void noUpdateStartsNoFlow() {
        MainActivity main = new AppLauncher().start();
        // -1 is the value that shows no update flow has been started.
        assertEquals(-1, main.appUpdateManager.startedRequestCode);
    }

    @Test
    public void anAvailableUpdateStartsTheImmediateFlow() {
        AppUpdateManagerFactory.setUpdateAvailabilityForTest(AppUpdateInfo.UPDATE_AVAILABLE);
        MainActivity main = new AppLauncher().start();
        assertEquals(3, main.appUpdateManager.startedRequestCode);
    }

    @Test
    public void anUpdateInProgressIsResumed() {
        AppUpdateManagerFactory.setUpdateAvailabilityForTest(AppUpdateInfo.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS);
        AppLauncher launcher = new AppLauncher();
        MainActivity main = launcher.start();
        // Clears the code that start-up recorded, so the assertion below passes only if resuming
        // starts the flow again.
        main.appUpdateManager.startedRequestCode = -1;
        launcher.main.pause().resume();
        AppLauncher.idle();
        assertEquals(3, main.appUpdateManager.startedRequestCode);
    }

    // ---- B3 About ----

    @Test
    public void aboutShowsVersionLinksTipsAndLicences() throws Exception {
        MainActivity main = new AppLauncher().start();
        AboutFragment about = (AboutFragment) open(main, R.id.about);
        View root = about.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.websiteLink).getVisibility());
        // The expected version comes from the installed package info, so the assertion holds for
        // any build's version name.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        assertEquals("Author: Jane Doe\nVersion: " + version, text(root.findViewById(R.id.versionText)));
        assertTrue(text(root.findViewById(R.id.copyrightText)).startsWith("Copyright \u00a9 "));

        root.findViewById(R.id.websiteLink).performClick();
        assertEquals(main.getString(R.string.website_url), nextStarted().getDataString());
        root.findViewById(R.id.licensesLink).performClick();
        assertEquals(main.getString(R.string.privacy_policy_url), nextStarted().getDataString());

        ListView list = root.findViewById(R.id.menuList);
        // In the menu list, position 0 opens the tips and position 1 opens the third-party
        // licences.
        list.performItemClick(null, 0, 0);
        AlertDialog tips = AppLauncher.latestDialog();
        assertEquals("Tips", shadowOf(tips).getTitle().toString());
        // ... and from the tips the app's system settings.
        TextView settings = findText(tips.getWindow().getDecorView(), "Go to app's settings");
        settings.performClick();
        Intent details = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + main.getPackageName(), details.getDataString());

        list.performItemClick(null, 1, 1);
        AlertDialog licences = AppLauncher.latestDialog();
        assertEquals("Third-party Licenses", shadowOf(licences).getTitle().toString());
        assertEquals("AndroidX libraries", licences.getListView().getAdapter().getItem(0));
        // Choosing the first licence opens its own dialog. Running the queued work lets that
        // dialog show before it is read back.
        shadowOf(licences).clickOnItem(0);
        AppLauncher.idle();
        AlertDialog licence = AppLauncher.latestDialog();
        assertEquals("AndroidX libraries", shadowOf(licence).getTitle().toString());
        // findText matches by prefix, so only the start of the licence text is fixed here.
        assertTrue(findText(licence.getWindow().getDecorView(), "Copyright The Android Open Source Project\n\n"
                + "https://developer.android.com/jetpack/androidx\n\nApache License 2.0\n\nLicensed under the Apache License")
                != null);
    }

    /** The first TextView whose text starts with start. */
    static TextView findText(View view, String start) {
        // Searches depth-first in pre-order: a view is checked before its children, and children
        // are checked in index order. Returns null when no TextView in the tree starts with the
        // given text.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(start)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), start);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- B4 Tips ----

    @Test
    public void aTipCanBeTurnedOff() throws Exception {
        BillingClient.addPurchaseForTest(purchase(0));
        MainActivity main = new AppLauncher().start();
        // The first visit to the markers screen shows its tip dialog.
        open(main, R.id.field_markers);
        AlertDialog tip = AppLauncher.latestDialog();
        assertTrue(tip.isShowing());
        assertEquals("Tip", shadowOf(tip).getTitle().toString());
        CheckBox dontShow = tip.findViewById(R.id.tip_dont_show);
        assertEquals("Don't show this again", dontShow.getText().toString());
        dontShow.performClick();
        // The checkbox writes its flag to preferences at once, before the dialog is dismissed.
        assertTrue(main.getSharedPreferences("field_mate_ralmerel", 0).getBoolean("marker_tip_checked", false));
        ((Button) tip.findViewById(R.id.tip_dismiss)).performClick();
        AppLauncher.idle();
        assertFalse(tip.isShowing());

        // Leaving the screen and coming back must not show the tip again: the latest dialog is
        // still the one dismissed above.
        open(main, R.id.app_billing);
        MapFragment map = (MapFragment) open(main, R.id.field_markers);
        assertTrue(AppLauncher.latestDialog() == tip);

        // Starting a GPS measurement while the app is held back in the background shows the
        // background tip, whose link opens the app's system settings.
        tapMeasure(map);
        AlertDialog measure = AppLauncher.latestDialog();
        assertEquals("Tools", shadowOf(measure).getTitle().toString());
        // The first item of the Tools dialog starts the GPS measurement.
        shadowOf(measure).clickOnItem(0);
        AppLauncher.idle();
        AlertDialog background = AppLauncher.latestDialog();
        assertEquals("Tip about background restriction.", text(background.findViewById(R.id.tip_message)));
        TextView link = background.findViewById(R.id.tip_link);
        assertEquals("Go to app's settings", link.getText().toString());
        link.performClick();
        Intent details = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals("package:" + main.getPackageName(), details.getDataString());
    }

    /** Draws the map once, so its controls have their places, and taps the measure control. */
    static void tapMeasure(MapFragment map) {
        MapView mapView = null;
        MapController controller = null;
        // Walks down the chain of first children until it reaches a MapView. The helper requires
        // the map to sit on that chain in the fragment's view.
        for (View v = map.getView(); mapView == null; v = ((android.view.ViewGroup) v).getChildAt(0)) {
            if (v instanceof MapView) mapView = (MapView) v;
        }
        for (Overlay overlay : mapView.getOverlays()) {
            if (overlay instanceof MapController) controller = (MapController) overlay;
        }
        // The bitmap has the map's own size, so the whole map is drawn once before the measure
        // control's rectangle is read.
        mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF place = controller.options.measureRect;
        // The tap goes straight to the controller's single-tap handler, at the centre of the
        // measure control, using an ACTION_UP event with zero times. It does not go through the
        // view's touch dispatch.
        controller.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, place.centerX(), place.centerY(), 0),
                mapView);
        AppLauncher.idle();
    }
}
