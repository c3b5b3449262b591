package app.sync;

import android.media.MediaRecorder;

import java.io.File;

/**
 * Holds the app's one MediaRecorder for marker voice notes. Callers set it up and start it under
 * this object's lock, then set recording; stopRecording ends it.
 */
public final class SyncScheduler {
    public final Object mediaRecorder;
    public Object outputFile;
    public boolean recording;

    public SyncScheduler(int kind) {
        this.mediaRecorder = new MediaRecorder();
        this.outputFile = null;
        this.recording = false;
    }

    /**
     * Stops a running recording and returns its file. Returns null when nothing was recording or
     * the recorder failed to stop, in which case the file holds no usable audio.
     */
    public synchronized File stopRecording() {
        if (!this.recording) {
            return null;
        }
        this.recording = false;
        try {
            ((MediaRecorder) this.mediaRecorder).stop();
            return (File) this.outputFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
