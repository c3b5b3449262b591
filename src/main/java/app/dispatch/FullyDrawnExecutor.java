package app.dispatch;

/**
 * ComponentActivity's fully-drawn executor as TaskRunnable kind 13 runs it
 * (ReportFullyDrawnExecutorApi16Impl, not in activity 1.3.1): pendingRunnable is the pending runnable.
 */
public final class FullyDrawnExecutor {
    public Runnable pendingRunnable;
}
