/*
 * Handles a dialog button for three different dialogs, chosen by the mode passed along with the
 * target. Mode 0 disposes a CompositeDisposable and stops the shared audio player if it is
 * playing. Mode 1 finishes an ImportFilesActivity. Any other mode resets a timeline chart's period
 * and redraws it.
 */
package app.map;

import android.content.DialogInterface;
import android.media.MediaPlayer;

import com.ralmerel.fieldmate.ui.ImportFilesActivity;

import app.cache.ImageCache;
import app.map.dialog.TimelineView;
import app.map.dialog.ZoomGestureListener;
import app.ui.AppManager;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * ConfirmClickListener — Dialog click listener shared by several dialogs, selected by mode.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object target;

    public ConfirmClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Mode 0 expects a CompositeDisposable, mode 1 an ImportFilesActivity, and any other mode a
        // ZoomGestureListener; a mismatched target throws ClassCastException.
        switch (this.mode) {
            case 0: {
                ((CompositeDisposable) this.target).dispose();
                ImageCache audioPlayer = AppManager.instance.audioPlayer;
                boolean playing;
                // isPlaying is read under the player's lock. Any exception counts as not playing,
                // so stop() is then skipped.
                synchronized(audioPlayer) {
                    try {
                        playing = ((MediaPlayer) audioPlayer.mediaPlayer).isPlaying();
                    } catch (Exception ignored) {
                        playing = false;
                    }
                }
                if (!playing) {
                    return;
                }
                AppManager.instance.audioPlayer.stop();
                break;
            }
            case 1: {
                ((ImportFilesActivity) this.target).finish();
                break;
            }
            default: {
                TimelineView timelineView = ((ZoomGestureListener) this.target).chart;
                // Sets the chart back to a fixed period. The curves are rebuilt before
                // postInvalidate so the redraw uses them, and postInvalidate may be called off the
                // UI thread.
                timelineView.timelinePeriod = 300000L;
                timelineView.updateCurves();
                timelineView.postInvalidate();
                break;
            }
        }
    }
}
