/*
 * Handles taps on the about screen's list. Position 0 opens a scrolling Tips dialog of text views
 * built in code, position 1 reads the third-party license XML resource and shows the license names
 * in a dialog, and any other position does nothing. The Tips views go into a vertical LinearLayout
 * inside a ScrollView, which becomes the dialog's custom view. The settings entry gets an
 * ActionClickListener with action 0 and the app service as its argument, which opens this app's
 * system settings page. The parsed licenses go, as an unmodifiable list, to a MenuClickListener
 * that handles taps on the names.
 */
package app.map.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.map.MenuClickListener;

import com.ralmerel.fieldmate.AppService;
import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.AboutFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AboutItemClickListener
        implements AdapterView.OnItemClickListener {
    /**
     * Supplies the root view whose context builds every view and dialog, and the display metrics
     * used for line spacing.
     */
    public final AboutFragment fragment;
    /**
     * Serves as the Context for string and dimension resources and is handed on to both click
     * listeners.
     */
    public final AppService appService;

    public AboutItemClickListener(AboutFragment fragment, AppService service) {
        this.fragment = fragment;
        this.appService = service;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        AboutFragment fragment = this.fragment;

        Context context = this.appService;
        if (position == 0) {
            ScrollView scrollView = new ScrollView(fragment.root.getContext());
            Resources resources = context.getResources();
            // The same padding goes on the left, right and top of each text view. Only the last
            // view also gets it at the bottom, so the gap between two entries is the top padding
            // of the lower one.
            int dimension = resources.getDimensionPixelSize(R.dimen.contentspadding);

            LinearLayout linearLayout = new LinearLayout(scrollView.getContext());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView textView;

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            // Adds 5dp between lines, converted to pixels with the fragment's display metrics,
            // while the multiplier of 1 keeps the font's own spacing; e.g. at density 2 that adds
            // 10px.
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p968)));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p981)));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p978)));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p983)));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p971)));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            // The settings entry is underlined and has no added line spacing. Its argument must be
            // the app service, because ActionClickListener casts it to AppService for action 0.
            textView.setText(app.compat.FontCompatBase.translateString("Go to app's settings"));
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            textView.setOnClickListener(new ActionClickListener(fragment, context, 0));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            textView.setPadding(dimension, dimension, dimension, 0);
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p966)));
            linearLayout.addView(textView);

            textView = new TextView(linearLayout.getContext());
            textView.setTextColor(Color.BLACK);
            // Bottom padding on this final entry keeps its text away from the lower edge of the
            // scrolled content.
            textView.setPadding(dimension, dimension, dimension, dimension);
            textView.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, fragment.getResources().getDisplayMetrics()), 1);
            textView.setText(app.compat.FontCompatBase.translateText(context.getResources().getText(R.string.p973)));
            linearLayout.addView(textView);

            // A ScrollView holds a single child, so all entries go through the one LinearLayout.
            scrollView.addView(linearLayout);
            // The Ok button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(fragment.root.getContext())
                    .setTitle(app.compat.FontCompatBase.translateString("Tips"))
                    .setView(scrollView)
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        } else if (position == 1) {

            Context ctx = fragment.root.getContext();
            final String TAG_LICENSE = "license";
            final String ATTR_NAME = "name";
            final String ATTR_COPYRIGHT = "copyright";
            final String ATTR_URL = "url";
            final String ATTR_TYPE = "type";
            final String ATTR_RESOURCE = "resource";

            ArrayList<ThirdPartyLicense> libraries = new ArrayList<>();

            // any incomplete entry aborts parsing; the entries read so far are kept
            try (@SuppressLint("ResourceType") XmlResourceParser parser = ctx.getResources().getXml(R.xml.third_party_licenses)) {
                // The first next() steps past the document start. Each loop pass then advances one
                // event, and the loop ends once END_DOCUMENT is reached; only start tags named
                // license are read.
                parser.next();
                int eventType = parser.getEventType();
                while (eventType != XmlResourceParser.END_DOCUMENT) {
                    parser.next();
                    eventType = parser.getEventType();
                    if (eventType == XmlResourceParser.START_TAG
                            && parser.getName().equals(TAG_LICENSE)) {
                        String name = parser.getAttributeValue(null, ATTR_NAME);
                        String copyright = parser.getAttributeValue(null, ATTR_COPYRIGHT);
                        String url = parser.getAttributeValue(null, ATTR_URL);
                        String type = parser.getAttributeValue(null, ATTR_TYPE);
                        String resource = parser.getAttributeValue(null, ATTR_RESOURCE);
                        // All five attributes are required. For example, if the third license
                        // lacks url, the exception stops the loop and the dialog lists only the
                        // first two names.
                        if (name == null || copyright == null || url == null || type == null || resource == null) {
                            throw new Exception("Failed to parse third party license");
                        } else {
                            libraries.add(new ThirdPartyLicense(name, copyright, url, type, resource));
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, including a missing resource, is only printed. The dialog still
                // opens, possibly with no items.
                e.printStackTrace();
            }

            List<ThirdPartyLicense> thirdPartyLicenses = Collections.unmodifiableList(libraries);
            int size = thirdPartyLicenses.size();
            // titles[i] is the name of entry i, so a tapped index matches the same index in the
            // list given to MenuClickListener.
            String[] titles = new String[size];

            for (int i = 0; i < size; i++) {
                titles[i] = thirdPartyLicenses.get(i).name;
            }

            new AlertDialog.Builder(fragment.root.getContext())
                    .setTitle(app.compat.FontCompatBase.translateString("Third-party Licenses"))
                    .setItems(titles, new MenuClickListener(fragment, 1, thirdPartyLicenses, context))
                    .setPositiveButton("Ok", null)
                    .create()
                    .show();
        }
    }
}
