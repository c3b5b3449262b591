package com.ralmerel.fieldmate.ui;

import binding.AboutBinding;

import app.map.FileUtils;

import androidx.databinding.DataBindingUtil;

import app.compat.FontCompatBase;

import app.map.dialog.AboutItemClickListener;
import app.map.dialog.AboutLinkListener;

import app.ui.AppManager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.R;

import java.util.Calendar;

public class AboutFragment extends Fragment {

    /**
     * Assigned in onCreateView and null until then, so setSectionsVisible must not be called
     * earlier.
     */
    public AboutBinding binding;
    public RelativeLayout root;

    /**
     * One flag drives all six views: true makes the header, footer and both link rows VISIBLE, and
     * false makes them GONE so they take no layout space.
     */
    public final synchronized void setSectionsVisible(boolean val) {
        binding.optionalHeader.setVisibility(val ? View.VISIBLE : View.GONE);
        binding.optionalFooter.setVisibility(val ? View.VISIBLE : View.GONE);
        binding.licensesLink.setVisibility(val ? View.VISIBLE : View.GONE);
        binding.licensesLabel.setVisibility(val ? View.VISIBLE : View.GONE);
        binding.websiteLink.setVisibility(val ? View.VISIBLE : View.GONE);
        binding.websiteLabel.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_about, container, false);
        root = (RelativeLayout)binding.getRoot();

        try {
            AppService appService = AppManager.instance.appService;

            // Optional sections stay only when FileUtils reports a screen height of 1450 or more;
            // for example, 1280 hides them and 1600 shows them.
            setSectionsVisible(FileUtils.getScreenHeight() >= 1450);

            // Looking up the app's own package can throw NameNotFoundException, which skips every
            // later step in this try block.
            PackageInfo pInfo = appService.getPackageManager().getPackageInfo(appService.getPackageName(), 0);
            // Only the labels go through translateString; the values after the colons do not. The
            // result is two lines: author, then version.
            String ver = FontCompatBase.translateString("Author");
            ver += ": Jane Doe\n";
            ver += FontCompatBase.translateString("Version");
            ver += ": " + pInfo.versionName;
            binding.versionText.setText(ver);

            String copyr = FontCompatBase.translateString("Copyright");
            copyr += " \u00a9";
            // The year comes from the device clock at the moment the view is built.
            Calendar calendar = Calendar.getInstance();
            copyr += " " + Integer.toString(calendar.get(Calendar.YEAR)) + " Jane Doe\n";
            copyr += FontCompatBase.translateString("All rights reserved");
            binding.copyrightText.setText(copyr);

            String website = FontCompatBase.translateString("Website");
            binding.websiteLabel.setText(website);

            String web = AppManager.instance.appService.getResources().getString(R.string.website_text);
            binding.websiteLink.setText(web);
            binding.websiteLink.setPaintFlags(binding.websiteLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            // The integer given to AboutLinkListener tells the two links apart: 0 is the website
            // link and 1 is the licenses link.
            binding.websiteLink.setOnClickListener(new AboutLinkListener(this, 0));

            // The same translated string is used as both the label text and the link text.
            String lic = FontCompatBase.translateString(AppManager.instance.appService.getResources().getString(R.string.privacy_policy));
            binding.licensesLabel.setText(lic);
            binding.licensesLink.setText(lic);
            binding.licensesLink.setPaintFlags(binding.licensesLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            binding.licensesLink.setOnClickListener(new AboutLinkListener(this, 1));

            // Position matters here: 0 is Tips and 1 is Third-party Licenses, and the item
            // listener receives the clicked position.
            String[] items = {
                FontCompatBase.translateString("Tips"),
                FontCompatBase.translateString("Third-party Licenses")
            };

            ArrayAdapter<String> adapter =
                new ArrayAdapter<>(root.getContext(),
                    android.R.layout.simple_list_item_1, items);

            binding.menuList.setAdapter(adapter);

            binding.menuList.setOnItemClickListener(new AboutItemClickListener(this, appService));

        } catch (PackageManager.NameNotFoundException e) {
            // The stack trace is printed and the view is returned with only the parts set before
            // the exception.
            e.printStackTrace();
        }

        return root;
    }
}
