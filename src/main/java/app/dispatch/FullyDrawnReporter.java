package app.dispatch;

/**
 * FullyDrawnReporter as TaskRunnable kind 14 runs it (not in activity 1.3.1): report(reporter) is
 * its report runnable, which reports once when no reporter is pending.
 */
public final class FullyDrawnReporter {
    public final Object lock = new Object();
    public final Runnable reportFullyDrawn;
    public int reporterCount;
    public boolean reportPosted;
    public boolean reportedFullyDrawn;

    public FullyDrawnReporter(Runnable reportFullyDrawn) {
        this.reportFullyDrawn = reportFullyDrawn;
    }

    public static void report(FullyDrawnReporter reporter) {
        synchronized (reporter.lock) {
            reporter.reportPosted = false;
            if (reporter.reporterCount == 0 && !reporter.reportedFullyDrawn) {
                reporter.reportFullyDrawn.run();
                reporter.reportedFullyDrawn = true;
            }
        }
    }
}
