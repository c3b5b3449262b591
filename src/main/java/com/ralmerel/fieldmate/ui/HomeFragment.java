/*
 * Builds the home screen. It binds the info views, fills translated text and creates an upgrade
 * button in code whose colors, text and neighbouring info lines follow the premium flag. Billing
 * data reaches the screen through LiveData: product details and purchases for the
 * "monthly_with_trial" key are mapped by ProductMapper and observed by HomeLiveDataObserver
 * instances that are given this fragment and tied to the view lifecycle. onCreateView seeds
 * premium from billingHelper.listener and must create the button before refreshPremiumState runs.
 */
package com.ralmerel.fieldmate.ui;

import app.ui.ViewClickListener;

import app.map.billing.BillingManager;

import binding.HomeBinding;

import app.map.FileUtils;

import app.map.dialog.HomeLiveDataObserver;
import app.map.dialog.PurchaseClickListener;

import app.dispatch.ProductMapper;

import androidx.databinding.DataBindingUtil;

import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import app.compat.FontCompatBase;

import app.ui.AppManager;

import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;

import androidx.core.content.ContextCompat;

public class HomeFragment extends Fragment {

    /**
     * These are copied from the binding in onCreateView and stay null until then, which is why
     * updateInfoVisibility checks infoText and icon.
     */
    public TextView infoText, infoLine1, infoLine2, infoLine3,
        premiumText;
    public ScrollView scroll;
    public ImageView icon;
    public Button upgradeButton;

    /**
     * Holds three states: null (unknown), false and true. Every check treats null the same as
     * false.
     */
    public volatile Boolean premium;

    /**
     * The info text and icon follow the flag. The scroll area follows it only on tablets or in
     * portrait, and only when not premium; on a phone in landscape it is always hidden.
     */
    public final synchronized void updateInfoVisibility(boolean val) {
        if (infoText != null) {
            infoText.setVisibility(val ? View.VISIBLE : View.GONE);
        }
        if (icon != null) {
            icon.setVisibility(val ? View.VISIBLE : View.GONE);
        }

        boolean isTab = getResources().getBoolean(R.bool.is_tablet);
        boolean portrait = getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT;

        if (isTab || portrait) {
            if (scroll != null && (premium == null || !premium)) {
                scroll.setVisibility(val ? View.VISIBLE : View.GONE);
            }
        }
        else {
            scroll.setVisibility(View.GONE);
        }
    }

    /**
     * True gives the premium color, black text, the subscribed label, only premiumText shown and
     * the scroll area hidden. Null or false gives the default color, white text, the subscribe
     * label and the three info lines. upgradeButton must exist before this is called.
     */
    public final synchronized void refreshPremiumState() {
        upgradeButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(
            upgradeButton.getContext(), premium != null && premium ?
            R.color.button_premium : R.color.button_default)));
        upgradeButton.setTextColor(premium != null && premium ? Color.BLACK : Color.WHITE);
        upgradeButton.setText(FontCompatBase.translateString(getResources().getString(
            premium != null && premium ? R.string.subscribed : R.string.subscribe)));

        // Info visibility.
        infoLine1.setVisibility(premium != null && premium ? View.GONE : View.VISIBLE);
        infoLine2.setVisibility(premium != null && premium ? View.GONE : View.VISIBLE);
        infoLine3.setVisibility(premium != null && premium ? View.GONE : View.VISIBLE);
        premiumText.setVisibility(premium != null && premium ? View.VISIBLE : View.GONE);

        boolean isTab = getResources().getBoolean(R.bool.is_tablet);
        boolean portrait = getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT;

        // This runs after updateInfoVisibility in onCreateView, so its choice for the scroll area
        // is the one that stands.
        if (isTab || portrait) {
            scroll.setVisibility(premium != null && premium ? View.GONE : View.VISIBLE);
        }
        else {
            scroll.setVisibility(View.GONE);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        HomeBinding binding = DataBindingUtil.inflate(inflater, R.layout.fragment_home, container, false);
        RelativeLayout root = (RelativeLayout) binding.getRoot();

        infoText = binding.infoText;
        icon = binding.icon;
        scroll = binding.scroll;
        infoLine1 = binding.infoLine1;
        infoLine2 = binding.infoLine2;
        infoLine3 = binding.infoLine3;
        premiumText = binding.premiumText;

        premiumText.setText(FontCompatBase.translateString("Happy measuring!"));

        String description = FontCompatBase.translateString(AppManager.instance.appService.getResources().getString(R.string.home_description));
        binding.descriptionText.setText(description);

        // As on the about screen, a reported height under 1450 hides the info text, icon and
        // scroll area.
        updateInfoVisibility(FileUtils.getScreenHeight() >= 1450);

        // update UI on product info
        MainActivity activity = AppManager.instance.activity;

        ((BillingManager) activity.billingHelper.billing).refresh();

        // All three observers watch the details of the same product. The integer given to
        // ProductMapper (3, 0, 2) and to HomeLiveDataObserver (0 to 2) selects each one's
        // behaviour. Using getViewLifecycleOwner drops the observers when the view is destroyed.
        Transformations.map((LiveData) ((BillingManager) activity.billingHelper.billing)
            .productDetails.get("monthly_with_trial"), new ProductMapper(3))
            .observe(getViewLifecycleOwner(), new HomeLiveDataObserver(this, 0));

        Transformations.map((LiveData) ((BillingManager) activity.billingHelper.billing)
            .productDetails.get("monthly_with_trial"), new ProductMapper(0))
            .observe(getViewLifecycleOwner(), new HomeLiveDataObserver(this, 1));

        Transformations.map((LiveData) ((BillingManager) activity.billingHelper.billing)
            .productDetails.get("monthly_with_trial"), new ProductMapper(2))
            .observe(getViewLifecycleOwner(), new HomeLiveDataObserver(this, 2));

        // Setup upgrade button.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int buttonPadding = getResources().getDimensionPixelSize(R.dimen.button_padding);

        // The button is added to buttonContainer here, and refreshPremiumState below sets its
        // color and text.
        upgradeButton = new Button(binding.buttonContainer.getContext());
        upgradeButton.setLayoutParams(params);
        upgradeButton.setGravity(Gravity.CENTER);
        upgradeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        upgradeButton.setBackground(ContextCompat.getDrawable(root.getContext(), R.drawable.rounded_button));
        upgradeButton.setAllCaps(true);
        binding.buttonContainer.addView(upgradeButton);

        // Read once so the button has colors and text before any purchase update arrives. The cast
        // requires billingHelper.listener to be a Boolean or null.
        premium = (Boolean)activity.billingHelper.listener;
        refreshPremiumState();

        // refresh premium state from purchases
        Transformations.map((LiveData) ((BillingManager) activity.billingHelper.billing)
            .purchases.get("monthly_with_trial"), new ProductMapper(1))
            .observe(getViewLifecycleOwner(), new HomeLiveDataObserver(this, 3));

        upgradeButton.setOnClickListener(new PurchaseClickListener(this, activity, root));

        TextView webLabel = binding.websiteLink;
        webLabel.setText(FontCompatBase.translateString(AppManager.instance.appService.getResources().getString(R.string.home_link_text)));
        webLabel.setPaintFlags(webLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // ViewClickListener is built from this fragment with action code 4.
        webLabel.setOnClickListener(new ViewClickListener(this, 4));

        return root;
    }
}
