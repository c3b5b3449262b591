/*
 * Timer task whose mode, fixed at construction, picks what each firing does: mode 0 subscribes to
 * a Completable that wraps a TaskRunnable, with completion observed on the Android main thread;
 * any other mode just asks the chart to redraw.
 */
package app.map.dialog;

import java.util.TimerTask;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import app.dispatch.TaskRunnable;

public final class RefreshTask extends TimerTask {
    public final int mode;
    public final TimelineView chart;

    public RefreshTask(TimelineView chart, int mode) {
        super();
        this.mode = mode;
        this.chart = chart;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The subscription goes into chart.worker, so its disposal is tied to that
                // composite.
                CompositeDisposable worker = chart.worker;
                TaskRunnable task = new TaskRunnable(this, 10);
                Completable source = Completable.fromRunnable(task);
                Scheduler scheduler = AndroidSchedulers.mainThread();
                if (scheduler == null) {
                    throw new NullPointerException("scheduler == null");
                }
                // Without subscribeOn, subscribe() runs the runnable at once on this timer thread;
                // observeOn moves only the completion signal to the main thread.
                Completable scheduled = source.observeOn(scheduler);
                worker.add(scheduled.subscribe());
                break;
            default:
                // postInvalidate may be called off the UI thread, unlike invalidate.
                chart.postInvalidate();
                break;
        }
    }
}
