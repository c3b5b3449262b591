package app.dispatch;

import androidx.lifecycle.LifecycleRegistry;

/**
 * The process lifecycle state TaskRunnable kind 15 works on (ProcessLifecycleOwner's role;
 * lifecycle-process is not on the class path).
 */
public final class ProcessLifecycleTracker {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public LifecycleRegistry registry;
}
