package androidx.activity;

/**
 * The name TaskRunnable kind 13 uses for ComponentActivity's fully-drawn executor
 * (ReportFullyDrawnExecutorApi16Impl, not in activity 1.1.0): d is the pending runnable.
 */
public final class l_2 {
    public Runnable d;
}
