/*
 * Handles the volume dialog's Copy button. It reads the shared volume value at click time and
 * shows a banner instead when the value is negative. Otherwise it puts the value on the system
 * clipboard as plain text and confirms with a banner.
 */
package app.map.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import com.google.common.util.concurrent.AtomicDouble;

import org.greenrobot.eventbus.EventBus;

import java.util.Locale;

import app.compat.FontCompatBase;
import app.map.ToastMessage;
import app.ui.AppManager;

/**
 * The volume dialog's Copy button: copies the computed volume, in the unit shown, to the
 * clipboard. A negative value means no valid height was typed yet.
 */
public final class CopyClickListener implements View.OnClickListener {
    public final MapController owner;
    public final AtomicDouble value;
    public final int kind;

    public CopyClickListener(MapController owner, AtomicDouble value, int kind) {
        this.owner = owner;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Read when the button is clicked, so the copy matches whatever the dialog last computed.
        double volume = this.value.get();
        if (volume < 0.0) {
            // The banner asks for a height or depth first and shows for 2.5 seconds; nothing is
            // copied.
            EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Set height or depth"), 2500));
            return;
        }
        // Locale.US keeps a dot as the decimal separator on every device. %f always gives six
        // decimals, so 12.5 becomes "12.500000".
        String text = String.format(Locale.US, "%f", Double.valueOf(volume));
        // Looked up through the app service's context with the "clipboard" service name, which is
        // the value of Context.CLIPBOARD_SERVICE.
        ClipboardManager clipboard = (ClipboardManager) AppManager.instance.appService.getSystemService("clipboard");
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        EventBus.getDefault().post(new ToastMessage(FontCompatBase.translateString("Volume copied to clipboard"), 2500));
    }
}
