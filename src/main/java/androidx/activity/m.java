package androidx.activity;

/**
 * The name TaskRunnable kind 14 uses for FullyDrawnReporter (not in activity 1.1.0): a(m) is its
 * report runnable, which reports once when no reporter is pending.
 */
public final class m {
    public final Object lock = new Object();
    public final Runnable reportFullyDrawn;
    public int reporterCount;
    public boolean reportPosted;
    public boolean reportedFullyDrawn;

    public m(Runnable reportFullyDrawn) {
        this.reportFullyDrawn = reportFullyDrawn;
    }

    public static void a(m reporter) {
        synchronized (reporter.lock) {
            reporter.reportPosted = false;
            if (reporter.reporterCount == 0 && !reporter.reportedFullyDrawn) {
                reporter.reportFullyDrawn.run();
                reporter.reportedFullyDrawn = true;
            }
        }
    }
}
