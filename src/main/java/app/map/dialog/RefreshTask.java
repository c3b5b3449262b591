package app.map.dialog;

import java.util.TimerTask;

import concurrent.TaskScheduler;
import disposables.DisposableHolder;
import app.geo.GeoUtils;
import operators.ScheduledSource;
import operators.WrappedSource;
import scheduling.SchedulerProvider;
import app.dispatch.TaskRunnable;

/**
 * Timer task. Mode 0 starts scheduled work and keeps its subscription in chart.worker. Any other
 * mode only requests a redraw of the chart.
 */
public final class RefreshTask extends TimerTask {
    public final int mode;
    public final ChartView chart;

    public RefreshTask(ChartView chart, int mode) {
        super();
        this.mode = mode;
        this.chart = chart;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                DisposableHolder worker = chart.worker;
                TaskRunnable task = new TaskRunnable(this, 10);
                GeoUtils source = new WrappedSource(task, 0);
                TaskScheduler scheduler = SchedulerProvider.scheduler;
                // With no scheduler set, this fails before anything is subscribed.
                if (scheduler == null) {
                    throw new NullPointerException("scheduler == null");
                }
                ScheduledSource scheduled = source.observeOn(scheduler);
                worker.add(new WrappedSource(scheduled, 1).subscribe());
                break;
            default:
                // postInvalidate can be called from the timer thread, unlike invalidate.
                chart.postInvalidate();
                break;
        }
    }
}
