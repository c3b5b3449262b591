/*
 * Observer for the playback timer started by AudioPlayListener. On completion or error it posts a
 * ViewUpdateRunnable to the activity's UI thread, which stops the player, shows the play icon and
 * clears the shared playing flag. Because it is Disposable, the listener keeps it in timers so a
 * stop click can cancel it.
 */
package app.map;

import android.widget.ImageView;

import com.ralmerel.fieldmate.MainActivity;

import io.reactivex.rxjava3.observers.DisposableCompletableObserver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * RecordingCallback — Resets the play button when the playback timer completes or fails.
 */
public final class RecordingCallback extends DisposableCompletableObserver {
    public final MarkerManager controller;
    public final MainActivity activity;
    public final ImageView imageView;
    public final AtomicBoolean playing;

    public RecordingCallback(MarkerManager controller, MainActivity activity, ImageView imageView, AtomicBoolean playing) {
        this.controller = controller;
        this.activity = activity;
        this.imageView = imageView;
        this.playing = playing;
    }

    @Override
    public void onComplete() {
        // The timer signals on a computation thread, and views may only change on the UI thread,
        // hence runOnUiThread.
        activity.runOnUiThread(new ViewUpdateRunnable(this, imageView, playing, 0));
    }

    @Override
    public void onError(Throwable e) {
        activity.runOnUiThread(new ViewUpdateRunnable(this, imageView, playing, 1));
        e.printStackTrace();
    }
}
