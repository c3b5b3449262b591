/*
 * Turns a Drive upload's outcome into a CountedLabel on the EventBus, with the text naming the
 * file. One class implements the success, cancel and failure callbacks, so DriveUploader registers
 * separate instances of it for cancel and failure. The mode changes only the order of steps, never
 * the message.
 */
package app.map;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import app.compat.FontCompatBase;
import org.greenrobot.eventbus.EventBus;

public final class UploadListener
        implements OnSuccessListener,
        OnCanceledListener,
        OnFailureListener {
    public final String label;
    public final int mode;

    public UploadListener(String label, int mode) {
        this.mode = mode;
        this.label = label;
    }

    @Override
    public void onCanceled() {
        switch (mode) {
            case 1:
                EventBus
                        .getDefault()
                        .post(new CountedLabel(FontCompatBase.translateString("Upload canceled") + ": " + label, 0));
                break;
            default:
                EventBus
                        .getDefault()
                        .post(new CountedLabel(FontCompatBase.translateString("Upload canceled") + ": " + label, 0));
                break;
        }
    }

    @Override
    public void onFailure(Exception e) {
        switch (mode) {
            case 2:
                e.printStackTrace();
                EventBus
                        .getDefault()
                        .post(new CountedLabel(FontCompatBase.translateString("Upload failed") + ": " + label, 0));
                break;
            default:
                EventBus
                        .getDefault()
                        .post(new CountedLabel(FontCompatBase.translateString("Upload failed") + ": " + label, 0));
                e.printStackTrace();
                break;
        }
    }

    @Override
    public void onSuccess(Object o) {
        EventBus
                .getDefault()
                .post(new CountedLabel(FontCompatBase.translateString("Upload complete") + ": " + label, 0));
    }
}
