package app.support;

import android.app.Application;

import app.recreate.RecreateCallback;

/**
 * The two posts of TaskRunnable's recreate kind (androidx ActivityRecreator's lambdas):
 * kind 11 gives the callbacks the token of the activity being recreated, kind 12 unregisters them.
 */
public final class PostAction implements Runnable {
    public final Object first;
    public final Object second;
    public final int kind;

    public PostAction(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 11) {
            ((RecreateCallback) first).currentlyRecreatingToken = second;
        } else {
            ((Application) first).unregisterActivityLifecycleCallbacks((RecreateCallback) second);
        }
    }
}
