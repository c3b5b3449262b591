/*
 * Toggles playback of a marker's recorded audio on each click, using the shared playing flag to
 * pick the branch. Starting reads the marker's hasAudio column, builds the recording path and
 * restarts the shared MediaPlayer on it. On success it sets the flag, shows the stop icon and
 * schedules a timer as long as the clip, whose RecordingCallback resets the button when it fires.
 * Stopping clears the pending timer, halts the player and restores the play icon. The playing flag
 * is shared with RecordingCallback and ViewUpdateRunnable, which clear it when the timer ends.
 */
package app.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;

import app.cache.ImageCache;
import app.compat.FontCompatBase;
import app.ui.AppManager;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * AudioPlayListener — Play/stop audio button click listener.
 */
public final class AudioPlayListener implements View.OnClickListener {
    public final MarkerManager controller;
    /**
     * Shared with RecordingCallback and ViewUpdateRunnable; true from a successful start until
     * either a stop click or the end of the timer.
     */
    public final AtomicBoolean playing;
    public final Marker marker;
    public final ImageView imageView;
    /**
     * Receives each playback timer callback, so a stop click can cancel the one still pending.
     */
    public final CompositeDisposable timers;
    public final MainActivity activity;

    public AudioPlayListener(MarkerManager controller, AtomicBoolean playing, Marker marker,
                      ImageView imageView, CompositeDisposable timers, MainActivity activity) {
        this.controller = controller;
        this.playing = playing;
        this.marker = marker;
        this.imageView = imageView;
        this.timers = timers;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (!playing.get()) {
            MarkerDatabase database = controller.database;
            String guid = marker.name;
            File audioFile = null;

            // The query holds the database object's monitor, so it cannot interleave with other
            // code that locks the same MarkerDatabase.
            synchronized(database) {
                try (SQLiteDatabase db = database.getReadableDatabase()) {

                    String sql = "SELECT hasAudio FROM markers WHERE guid = ?";
                    String[] args = new String[]{guid};
                    try (Cursor cursor = db.rawQuery(sql, args)) {
                        // Only a found row whose hasAudio is exactly 1 sets the file. A missing
                        // guid or any other value leaves audioFile null; the setDataSource
                        // argument then throws and lands in the catch below.
                        if (cursor.moveToNext() && cursor.getInt(0) == 1) {
                            StoragePaths store = database.store;
                            // Recordings live under storage kind 4 and are named by guid, e.g.
                            // guid abc gives <recordings dir>/abc.3gp.
                            audioFile = new File(store.getPath(4) + "/" + guid + ".3gp");
                        }
                    }
                }
            }

            final ImageCache audioPlayer = AppManager.instance.audioPlayer;
            int duration = -1;

            // The shared player stays locked for the whole stop, reset, load and start sequence,
            // so other code locking the same ImageCache never sees it between steps.
            synchronized(audioPlayer) {
                try {
                    // reset returns the MediaPlayer to its idle state, which setDataSource
                    // requires; prepare then loads the file synchronously on the click's thread
                    // before start.
                    audioPlayer.stop();
                    ((MediaPlayer) audioPlayer.mediaPlayer).reset();
                    ((MediaPlayer) audioPlayer.mediaPlayer).setDataSource(audioFile.getAbsolutePath());
                    ((MediaPlayer) audioPlayer.mediaPlayer).prepare();
                    ((MediaPlayer) audioPlayer.mediaPlayer).start();
                    // Duration is in milliseconds, e.g. a 4.2 s clip gives 4200, which becomes the
                    // timer length below.
                    duration = ((MediaPlayer) audioPlayer.mediaPlayer).getDuration();
                } catch (Exception e) {
                    e.printStackTrace();
                    // -1 is the failure sentinel, so a getDuration result of -1 also takes the
                    // error branch.
                    duration = -1;
                }
            }

            if (duration == -1) {
                EventBus.getDefault().post(new CountedLabel(FontCompatBase.translateString("Error: Failed to play audio"),0));
            } else {
                playing.set(true);
                imageView.setImageDrawable(ContextCompat.getDrawable(controller.context, R.drawable.audio_stop));
                // The timer fires on the computation scheduler, so RecordingCallback posts its UI
                // work back to the main thread.
                Completable timer = Completable.timer((long) duration, TimeUnit.MILLISECONDS, Schedulers.computation());
                RecordingCallback callback = new RecordingCallback(controller, activity, imageView, playing);
                timer.subscribe(callback);
                // timers holds the callback so the stop branch can release it.
                timers.add(callback);
            }
        } else {

            // drop the pending playback timer unless timers is already disposed
            timers.clear();

            // Mirrors ViewUpdateRunnable: halt the player, show the play icon and clear the flag
            // so the next click starts playback again.
            AppManager.instance.audioPlayer.stop();
            imageView.setImageDrawable(ContextCompat.getDrawable(controller.context, R.drawable.audio_play));
            playing.set(false);
        }

    }
}
