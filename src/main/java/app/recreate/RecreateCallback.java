/*
 * Tracks one activity through a recreate on older platforms: onActivityStarted and
 * onActivityDestroyed set flags only for that exact instance. The first pause seen after it was
 * destroyed without being started asks queueStop to post performStopActivity at the front of the
 * main queue. currentlyRecreatingToken is filled in from outside, by PostAction kind 11, and must
 * match the paused activity's token before anything is queued.
 */
package app.recreate;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Watches the activity being recreated below API 28 (androidx ActivityRecreator's
 * LifecycleCheckCallbacks): when it is destroyed without having been started again, its stop is
 * queued on the main thread, as the platform skips it there.
 */
public final class RecreateCallback implements Application.ActivityLifecycleCallbacks {
    public Object currentlyRecreatingToken;
    private Activity activity;
    /**
     * Kept separately because the activity reference is dropped on destroy; queueStop compares it
     * with the paused activity's hashCode.
     */
    private final int recreatingHashCode;
    private boolean started;
    private boolean destroyed;
    private boolean stopQueued;

    public RecreateCallback(Activity aboutToRecreate) {
        activity = aboutToRecreate;
        recreatingHashCode = aboutToRecreate.hashCode();
    }

    @Override
    public void onActivityCreated(Activity a, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        if (activity == a) {
            started = true;
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
    }

    @Override
    public void onActivityPaused(Activity a) {
        // Once a stop is queued, stopQueued blocks repeats and the cleared token makes later token
        // checks fail too; when queueStop returns false nothing changes, so a later pause may try
        // again.
        if (destroyed && !stopQueued && !started && queueStop(a)) {
            stopQueued = true;
            currentlyRecreatingToken = null;
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (activity == a) {
            // Dropping the reference means the callback no longer holds the destroyed instance.
            activity = null;
            destroyed = true;
        }
    }

    private boolean queueStop(Activity a) {
        try {
            final Object token = RecreateReflection.tokenField.get(a);
            // Identity comparison: the token object read from the activity must be the very one
            // recorded, and the hash must match the instance captured in the constructor.
            if (token != currentlyRecreatingToken || a.hashCode() != recreatingHashCode) {
                return false;
            }
            final Object thread = RecreateReflection.threadField.get(a);
            // Front of queue, so the stop runs before other messages already waiting on the main
            // thread.
            RecreateReflection.mainHandler.postAtFrontOfQueue(() -> {
                try {
                    // The three-parameter form also takes a reason string; the two-parameter form
                    // is the fallback, and any throwable from either call is caught.
                    if (RecreateReflection.stopMethodCompat != null) {
                        RecreateReflection.stopMethodCompat.invoke(thread, token, false, "AppCompat recreation");
                    } else {
                        RecreateReflection.stopMethod.invoke(thread, token, false);
                    }
                } catch (Throwable t) {
                    // the activity stays as the platform left it
                }
            });
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
