package androidx.lifecycle;

/**
 * The name TaskRunnable kind 15 uses for ProcessLifecycleOwner (lifecycle-process is not on the
 * class path): c = started counter, d = resumed counter, f = pause sent, g_2 = stop sent,
 * j = the process lifecycle.
 */
public final class H_2 {
    public int c;
    public int d;
    public boolean f = true;
    public boolean g_2 = true;
    public LifecycleRegistry j;
}
