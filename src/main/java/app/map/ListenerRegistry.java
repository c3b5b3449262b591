/*
 * Keeps a list of listeners for subclasses; add and remove lock the registry, duplicates are kept,
 * and remove drops one match.
 */
package app.map;

import java.util.ArrayList;

public abstract class ListenerRegistry {
    public final ArrayList<Listener> items;

    public ListenerRegistry() {
        this.items = new ArrayList<>();
    }

    public synchronized void addListener(Listener listener) {
        this.items.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        this.items.remove(listener);
    }
}
