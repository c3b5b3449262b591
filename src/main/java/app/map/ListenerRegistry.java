package app.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import app.keys.Keyed;

public abstract class ListenerRegistry {
    /**
     * This holds an ArrayList for the no-arg constructor, or a ConcurrentHashMap from key() for
     * the keyed one.
     */
    public final Serializable items;

    public ListenerRegistry() {
        this.items = new ArrayList<>();
    }

    /**
     * Only valid for instances built with the no-arg constructor. Otherwise the cast throws.
     */
    public synchronized void addListener(Listener listener) {
        ((ArrayList) this.items).add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        ((ArrayList) this.items).remove(listener);
    }

    public ListenerRegistry(Keyed... keyedArr) {
        int length = keyedArr.length;
        ConcurrentHashMap<Object, Keyed> concurrentHashMap = new ConcurrentHashMap<>(length);
        for (int i = 0; i < length; i++) {
            // A duplicate key keeps the last item.
            concurrentHashMap.put(keyedArr[i].key(), keyedArr[i]);
        }
        this.items = concurrentHashMap;
    }
}
