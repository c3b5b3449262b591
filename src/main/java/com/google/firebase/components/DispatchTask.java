/*
 * Bundles a selector and two arguments into a Runnable so that a call into ComponentRuntime or
 * EventBus can be deferred and run wherever a Runnable is accepted. Both arguments are stored as
 * Object and cast only inside run().
 */
package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.inject.Provider;

import java.util.Map;

public final class DispatchTask implements Runnable {
    // Selects which call run() makes with the two arguments
    public final int kind;
    public final Object firstArg;
    public final Object secondArg;

    public DispatchTask(Object provider, Object adapter, int kind) {
        this.kind = kind;
        this.firstArg = provider;
        this.secondArg = adapter;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ComponentRuntime.setOptionalProvider((OptionalProvider) firstArg, (Provider) secondArg);
                break;
            case 1:
                ComponentRuntime.addToLazySet((LazySet) firstArg, (Provider) secondArg);
                break;
            // Any kind other than 0 or 1 reaches this branch, for example 2 or -1; a mismatched
            // argument type fails its cast with a ClassCastException.
            default:
                EventBus.notifyHandler((Map.Entry) firstArg, (Event) secondArg);
                break;
        }
    }
}
