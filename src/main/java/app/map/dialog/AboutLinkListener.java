/*
 * Click handler that builds an ACTION_VIEW intent for a URL read from the app service's string
 * resources and starts it through the fragment, so the system picks the app that shows the link.
 */
package app.map.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.ui.AppManager;

import com.ralmerel.fieldmate.R;
import com.ralmerel.fieldmate.ui.AboutFragment;

// Opens one of two links from string resources; linkType selects which.
public final class AboutLinkListener implements View.OnClickListener {
    public final int linkType;
    public final AboutFragment fragment;

    public AboutLinkListener(AboutFragment fragment, int linkType) {
        this.linkType = linkType;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        // Only 0 selects the website link; any other value, negative ones included, falls to the
        // privacy policy link.
        switch (this.linkType) {
            case 0: {
                Uri uri = Uri.parse(AppManager.instance.appService.getResources().getString(R.string.website_url));
                this.fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
            default: {
                Uri uri = Uri.parse(AppManager.instance.appService.getResources().getString(R.string.privacy_policy_url));
                this.fragment.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            }
        }
    }
}
