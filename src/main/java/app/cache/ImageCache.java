package app.cache;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Holds the app's one MediaPlayer for marker voice notes (AppManager.audioPlayer). Callers reset,
 * prepare and start it under this object's lock.
 */
public final class ImageCache {
    public final Object mediaPlayer;

    public ImageCache(int kind) {
        this.mediaPlayer = new MediaPlayer();
    }

    /**
     * AppManager.thumbnailCache; nothing reads a member of it, so it holds no player.
     */
    public ImageCache(Context context) {
        this.mediaPlayer = null;
    }

    /**
     * Stops playback if the player is playing. A player in a state where isPlaying or stop is not
     * allowed is left as it is.
     */
    public synchronized void stop() {
        try {
            MediaPlayer player = (MediaPlayer) this.mediaPlayer;
            if (player.isPlaying()) {
                player.stop();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
