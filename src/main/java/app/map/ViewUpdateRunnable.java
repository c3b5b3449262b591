/*
 * Resets the audio button on the UI thread after a playback timer ends. It stops the shared
 * player, shows the play icon from the controller's context and clears the playing flag, so the
 * next click in AudioPlayListener starts playback again.
 */
package app.map;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import com.ralmerel.fieldmate.R;
import app.ui.AppManager;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ViewUpdateRunnable — UI thread callback for updating audio play button icon.
 */
public final class ViewUpdateRunnable implements Runnable {
    public final int mode;
    public final RecordingCallback owner;
    public final ImageView view;
    public final AtomicBoolean playing;

    public ViewUpdateRunnable(RecordingCallback owner, ImageView imageView, AtomicBoolean playing, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.view = imageView;
        this.playing = playing;
    }

    @Override
    public void run() {
        // RecordingCallback passes 0 on completion and 1 on error. Both branches take the same
        // steps, so the mode only records which event led here.
        switch (this.mode) {
            case 0: {
                RecordingCallback callback = this.owner;
                AppManager.instance.audioPlayer.stop();
                Drawable drawable = ContextCompat.getDrawable(callback.controller.context, R.drawable.audio_play);
                this.view.setImageDrawable(drawable);
                this.playing.set(false);
                break;
            }
            default: {
                RecordingCallback callback = this.owner;
                AppManager.instance.audioPlayer.stop();
                Drawable drawable = ContextCompat.getDrawable(callback.controller.context, R.drawable.audio_play);
                this.view.setImageDrawable(drawable);
                this.playing.set(false);
                break;
            }
        }

    }
}
