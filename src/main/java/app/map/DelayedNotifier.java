/*
 * Background thread that takes queued IndexedValue entries one at a time. For each head entry it
 * waits on waitLock for that entry's major value in milliseconds, then removes the entry and asks
 * every SubtitleOverlayView listener to publish a render task. When the queue is empty it blocks
 * until waitLock is notified. Callers must set running to true before start, since the loop checks
 * it first; any exception clears running and ends the thread.
 */
package app.map;

import java.util.ArrayDeque;
import java.util.ArrayList;

import app.map.dialog.SubtitleOverlayView;

public final class DelayedNotifier extends Thread {

    public volatile boolean running;
    public final Object waitLock = new Object();
    public final Object queueLock = new Object();
    public final int threadPriority = 2;
    /**
     * Shared with producers and read only under queueLock, as is listeners.
     */
    public final ArrayDeque pending = new ArrayDeque();
    public final ArrayList listeners = new ArrayList();

    @Override
    public final void run() {
        while (this.running) {
            int major = -1;
            try {
                synchronized (this.queueLock) {
                    final IndexedValue first = (IndexedValue) this.pending.peekFirst();
                    if (first != null) {
                        major = first.major;
                    }
                }
                synchronized (this.waitLock) {
                    if (major == -1) {
                        // With nothing pending, only a notify on waitLock wakes the loop; the next
                        // pass then rereads the queue. The queue and the flag are read again under
                        // waitLock, so a notify sent since the first read is not missed.
                        boolean idle;
                        synchronized (this.queueLock) {
                            idle = this.pending.isEmpty();
                        }
                        if (idle && this.running) {
                            this.waitLock.wait();
                        }
                    } else {
                        // A major of 0 makes Object.wait block until notified, as in the
                        // empty-queue case; a notify ends the wait early, and the head is still
                        // removed.
                        this.waitLock.wait(major);
                    }
                }
                synchronized (this.queueLock) {
                    if (major != -1 && !this.pending.isEmpty()) {
                        this.pending.removeFirst();
                        for (final Object listener : this.listeners) {
                            ((SubtitleOverlayView) listener).publishRenderTask();
                        }
                    }
                }
            } catch (Exception ex) {
                this.running = false;
                ex.printStackTrace();
            }
        }
    }
}
