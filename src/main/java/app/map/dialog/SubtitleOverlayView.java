/*
 * A map overlay that shows queued toast messages as a coloured band at the top of the map view.
 * ToastMessage events from EventBus are appended as IndexedValue entries to a DelayedNotifier's
 * pending queue. The queue's thread is woken according to its threadPriority, and every registered
 * listener posts a map redraw. draw copies the head of the queue under queueLock, picks colours
 * from its minor value, wraps the text to the canvas width minus margins and paints the lines
 * centred on a filled band. The constructor registers with EventBus and starts the queue thread;
 * onDetach undoes both and stops the thread.
 */
package app.map.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.core.content.ContextCompat;

import app.dispatch.TaskRunnable;
import app.map.DelayedNotifier;
import app.map.IndexedValue;
import app.map.Refreshable;
import app.map.ToastMessage;
import app.ui.AppManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

import com.ralmerel.fieldmate.R;

import java.util.ArrayList;
import java.util.Objects;

import org.greenrobot.eventbus.ThreadMode;

public final class SubtitleOverlayView extends Overlay
        implements Refreshable {

    public final Context context;
    public final MapView mapView;

    /**
     * Shared with its own thread: pending is guarded by queueLock, and the thread is woken through
     * waitLock.
     */
    public final DelayedNotifier subtitleQueue;

    /**
     * Serves both as the font size and as the unit for line height and band height.
     */
    public final int textSize;

    public final Paint backgroundPaint;
    public final Paint textPaint;

    public final RectF lineRect;
    public final Rect textBounds;

    public SubtitleOverlayView(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.subtitleQueue = new DelayedNotifier();
        this.textSize = context.getResources().getDimensionPixelSize(R.dimen.smaller_tool_textsize);
        this.backgroundPaint = new Paint();
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setAntiAlias(true);
        this.textPaint = new Paint();
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setAntiAlias(true);
        this.lineRect = new RectF();
        this.textBounds = new Rect();
        EventBus.getDefault().register(this);
        this.subtitleQueue.listeners.add(this);

        this.subtitleQueue.running = true;
        this.subtitleQueue.start();
    }

    @Override
    public final void draw(Canvas canvas, MapView mapView, boolean shadow) {
        super.draw(canvas, mapView, shadow);

        DelayedNotifier queue = this.subtitleQueue;

        // works on a copy of the oldest queued message
        IndexedValue current;
        // The head is only peeked, not removed. It is copied under queueLock so that drawing can
        // go on outside the lock while the event handler appends.
        synchronized (queue.queueLock) {
            IndexedValue first = (IndexedValue) queue.pending.peekFirst();
            if (first != null) {
                try {
                    // If the copy fails, the error is printed and nothing is drawn.
                    current = new IndexedValue(first);
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                    current = null;
                }
            } else {
                current = null;
            }
        }

        if (current == null)
            return;

        // box.value must hold a String.
        String text = (String) current.box.value;

        if (text.isEmpty())
            return;

        int minor = current.minor;
        int line = 1;

        // Minor 1 and 2 each have their own band colour; any other value, 0 included, uses the
        // default one.
        switch (minor) {
            case 1:
                this.backgroundPaint.setColor(ContextCompat.getColor(this.context, R.color.rmap_my_location));
                break;
            case 2:
                this.backgroundPaint.setColor(ContextCompat.getColor(this.context, R.color.paid_tool));
                break;
            default:
                this.backgroundPaint.setColor(ContextCompat.getColor(this.context, R.color.exg));
                break;
        }

        // Minor 2 gets white text. Every other value gets opaque black.
        if (minor == 2)
            this.textPaint.setColor(Color.WHITE);
        else
            this.textPaint.setColor(Color.BLACK);

        int canvasWidth = canvas.getWidth();

        this.textPaint.getTextBounds(text, 0, text.length(), this.textBounds);

        // Drawing is skipped when the text measures zero wide or the canvas has no width.
        if (this.textBounds.width() != 0 && canvasWidth != 0) {
            ArrayList lines = new ArrayList<>();
            float width = canvasWidth;

            // horizontal margin on each side
            float margin = 0.1F * width;

            // split the text into lines that fit between the margins, at spaces where possible
            String part;
            // Each pass measures the remaining text, cuts it until it fits, keeps that part and
            // drops it from the text. For example, "alpha beta gamma" may be cut to "alpha beta",
            // leaving " gamma" for the next pass.
            for (; text.length() > 0; text = text.substring(part.length())) {
                Paint paint = this.textPaint;
                Rect bounds = this.textBounds;
                paint.getTextBounds(text, 0, text.length(), bounds);
                part = text;

                // The text is cut back to its last space after the first character, or by one
                // character if it has none. The space at a cut stays at the start of the remaining
                // text.
                while (bounds.width() > width - margin * 2.0F) {
                    int lastSpace = part.lastIndexOf(' ');

                    if (lastSpace <= 0)
                        part = part.substring(0, part.length() - 1);
                    else
                        part = part.substring(0, lastSpace);

                    paint.getTextBounds(part, 0, part.length(), bounds);
                }

                // An empty part means not even one character fits, so wrapping stops and the rest
                // of the text is not shown.
                if (part.length() == 0) {
                    break;
                }

                this.textPaint.getTextBounds(part, 0, part.length(), this.textBounds);
                lines.add(part);
            }

            this.mapView.getProjection().save(canvas, false, false);
            canvas.save();

            // The band is two text sizes tall per line; e.g. 3 lines at 30px give 180px.
            this.lineRect.set(0.0f, 0.0f, width, lines.size() * this.textSize * 2.0F);

            canvas.drawRect(this.lineRect, this.backgroundPaint);

            for (; line <= lines.size(); line++) {
                String lineText = (String) lines.get(line - 1);

                this.textPaint.getTextBounds(lineText, 0, lineText.length(), this.textBounds);

                // Each line is centred on its own measured width.
                float x = this.lineRect.width() / 2.0F - this.textBounds.width() / 2.0F;
                // Baselines step down one text size per line, shifted by 20% of the band height.
                // For example, 2 lines at 30px give a 120px band with baselines at 54 and 84.
                float y = this.lineRect.top + this.textSize * line;

                canvas.drawText(lineText, x, this.lineRect.height() * 0.2F + y, this.textPaint);
            }

            canvas.restore();

            this.mapView.getProjection().restore(canvas, false);
        }
    }

    @Override
    public final void onDetach(MapView mapView) {
        // Unregistering from EventBus and from the listener list comes first, so no new messages
        // or redraw requests arrive once the thread is stopped.
        EventBus.getDefault().unregister(this);
        this.subtitleQueue.listeners.remove(this);

        // stop the queue thread and wake it up
        DelayedNotifier queue = this.subtitleQueue;
        queue.running = false;

        // notify must be called while holding waitLock's monitor, or Java throws
        // IllegalMonitorStateException.
        synchronized (queue.waitLock) {
            queue.waitLock.notify();
        }
    }

    // redraws the map on the main thread
    public final synchronized void publishRenderTask() {
        CompositeDisposable disposables = AppManager.instance.disposables;

        MapView mapView = this.mapView;

        Objects.requireNonNull(mapView);
        TaskRunnable task = new TaskRunnable(mapView, 3);

        // fromRunnable runs the task on the subscribing thread when subscribed, and observeOn
        // moves only the completion signal to the main thread. The caller, onEventBusMessage, is
        // already delivered on the main thread.
        Completable source = Completable.fromRunnable(task);

        Scheduler scheduler = AndroidSchedulers.mainThread();
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        }

        Completable observed = source.observeOn(scheduler);

        // The subscription goes into AppManager's shared CompositeDisposable, so clearing that
        // container also disposes it.
        disposables.add(observed.subscribe());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventBusMessage(ToastMessage message) {
        DelayedNotifier queue = this.subtitleQueue;

        IndexedValue value = new IndexedValue(message.major, message.minor, message.box);

        int size;
        // The size is read under the same lock, so it reflects the queue right after this append.
        synchronized (queue.queueLock) {
            queue.pending.addLast(value);
            size = queue.pending.size();
        }

        // wake the queue thread
        int mode = queue.threadPriority;

        // threadPriority 2 wakes the thread on every message. Priority 1 wakes it only when this
        // message is the only one pending, e.g. after the queue was empty. Any other value never
        // notifies here.
        if (mode == 2) {
            synchronized (queue.waitLock) {
                queue.waitLock.notify();
            }
        } else if (mode == 1 && size == 1) {
            synchronized (queue.waitLock) {
                queue.waitLock.notify();
            }
        }

        // Every listener is cast to SubtitleOverlayView, so the list must hold only such overlays.
        for (Refreshable listener : (ArrayList<Refreshable>) queue.listeners) {
            ((SubtitleOverlayView) listener).publishRenderTask();
        }
    }

}
