/*
 * Stores time-stamped values under a ReentrantLock in one of two layouts chosen at construction.
 * Kind 1 keeps a HashMap from integer key to a TreeMap of time to NumericHolder, and any other
 * kind keeps a LinkedList of LocationSample. Each layout has its own methods, which cast values,
 * so calling one on the other layout throws inside a try block and the exception is printed.
 * Writes prune entries more than 12,420,000 ms (207 minutes) older than the time being written,
 * then call refresh on every registered listener after releasing the lock.
 */
package app.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import app.common.SortComparator;

public final class ValueCache extends ListenerRegistry {

    public final ReentrantLock lock;
    public Object values;

    /**
     * Leaves values null; only the int constructor assigns it.
     */
    public ValueCache(final byte b) {
        this.lock = new ReentrantLock();
    }

    public ValueCache(final int kind) {
        this((byte) 0);
        switch (kind) {
            case 1:
                this.values = new HashMap();
                return;
            default:
                this.values = new LinkedList();
                return;
        }
    }

    /**
     * Copies the list under the lock, so later adds do not change the result; sorting uses
     * SortComparator(1) on the copy outside the lock, and the returned list cannot be modified.
     */
    public List getValues(final boolean sorted) {
        final ReentrantLock lock = this.lock;
        final ArrayList list = new ArrayList();
        try {
            lock.lock();
            list.addAll((LinkedList) this.values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        if (sorted) {
            list.sort(new SortComparator(1));
        }
        return Collections.unmodifiableList(list);
    }

    public NumericHolder getLatest(final int key) {
        final ReentrantLock lock = this.lock;
        NumericHolder latest = null;
        try {
            lock.lock();
            // TreeMap keys are times, so lastEntry holds the newest value; an unknown key or an
            // empty map gives null.
            final TreeMap treeMap = (TreeMap) ((HashMap) this.values).get(key);
            if (treeMap != null && !treeMap.isEmpty()) {
                final Map.Entry lastEntry = treeMap.lastEntry();
                if (lastEntry != null) {
                    latest = (NumericHolder) lastEntry.getValue();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        return latest;
    }

    public NumericHolder getAt(final int key, final long timeMillis) {
        final ReentrantLock lock = this.lock;
        NumericHolder numericHolder = null;
        try {
            lock.lock();
            // Times in the future return null without looking at the map.
            if (timeMillis <= System.currentTimeMillis()) {
                final TreeMap treeMap = (TreeMap) ((HashMap) this.values).get(key);
                if (treeMap != null && !treeMap.isEmpty()) {
                    final NumericHolder exact = (NumericHolder) treeMap.get(timeMillis);
                    if (exact == null) {
                        // Newest entry not later than the requested time
                        for (final Map.Entry entry : (Set<Map.Entry>) treeMap.descendingMap().entrySet()) {
                            // With entries at 1,000 and 5,000, a request for 3,000 walks down from
                            // 5,000 and returns the 1,000 entry; a request for 500 finds none and
                            // returns null.
                            if (timeMillis >= (Long) entry.getKey()) {
                                numericHolder = (NumericHolder) entry.getValue();
                                break;
                            }
                        }
                    } else {
                        numericHolder = exact;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        return numericHolder;
    }

    /**
     * Reports whether value differs from the newest stored value for key, and a key with no value
     * counts as changed. Boxed numbers are compared with equals, so a Double never equals a stored
     * Long.
     */
    public boolean isChanged(final int key, final Number value) {
        final NumericHolder latest = this.getLatest(key);
        if (latest != null) {
            final Number current = latest.value;
            if (value.getClass().isArray()) {
                if (((Object) value) instanceof long[]) {
                    return !Arrays.equals((long[]) (Object) value, (long[]) (Object) current);
                }
                if (((Object) value) instanceof double[]) {
                    return !Arrays.equals((double[]) (Object) value, (double[]) (Object) current);
                }
                if (((Object) value) instanceof String[]) {
                    return !Arrays.equals((String[]) (Object) value, (String[]) (Object) current);
                }
                return true;
            } else {
                return !value.equals(current);
            }
        }
        return true;
    }

    public void store(final long timeMillis, final int key, final Number value) {
        final ReentrantLock lock = this.lock;
        final NumericHolder numericHolder = new NumericHolder();
        numericHolder.value = value;
        try {
            lock.lock();
            final HashMap values = (HashMap) this.values;
            TreeMap treeMap = (TreeMap) values.get(key);
            if (treeMap != null) {
                // Drop entries older than the retention window, always keeping the newest one
                final Iterator iterator = treeMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    final Map.Entry entry = (Map.Entry) iterator.next();
                    // Storing at time 20,000,000 sets the cutoff to 7,580,000, so entries at
                    // 5,000,000 and 7,000,000 are removed; because keys ascend, the walk stops at
                    // the first entry after the cutoff.
                    if (!entry.equals(treeMap.lastEntry()) && (Long) entry.getKey() <= timeMillis - 12420000L) {
                        iterator.remove();
                    }
                    else {
                        break;
                    }
                }
            }
            else {
                treeMap = new TreeMap();
                values.put(key, treeMap);
            }
            // A second value at the same time replaces the first.
            treeMap.put(timeMillis, numericHolder);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        // Listeners are called after the lock is released, even when the write above threw and was
        // only printed.
        final Iterator listeners = this.items.iterator();
        if (listeners.hasNext()) {
            // Every registered listener is told of the change.
            listeners.next().getClass();
            for (final Listener listener : this.items) listener.refresh();
        }
    }

    /**
     * A time of 0 asks for the newest value, and any other time asks for the value in force at
     * that time; Double.MAX_VALUE means nothing was found. The stored value must be a Double, or
     * the cast fails outside any catch.
     */
    public synchronized double getDouble(final int key, final long timeMillis) {
        if (timeMillis == 0L) {
            final NumericHolder latest = this.getLatest(key);
            if (latest != null) {
                return ((Double) latest.value).doubleValue();
            }
        }
        else {
            final NumericHolder at = this.getAt(key, timeMillis);
            if (at != null) {
                return ((Double) at.value).doubleValue();
            }
        }
        return Double.MAX_VALUE;
    }

    public void addSample(final LocationSample sample) {
        final ReentrantLock lock = this.lock;
        try {
            lock.lock();
            final LinkedList values = (LinkedList) this.values;
            values.add(sample);
            // Drop samples older than the retention window
            final Iterator iterator = values.iterator();
            // The scan stops at the first sample inside the window, so older samples sitting after
            // a newer one stay in the list; the sample just added is never removed, because its
            // own time is always past its cutoff.
            while (iterator.hasNext() && ((LocationSample) iterator.next()).timeMillis <= sample.timeMillis - 12420000L) {
                iterator.remove();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            lock.unlock();
        }
        final Iterator listeners = this.items.iterator();
        if (listeners.hasNext()) {
            // Every registered listener is told of the change.
            listeners.next().getClass();
            for (final Listener listener : this.items) listener.refresh();
        }
    }

    /**
     * Skips the write when the value equals the newest stored one, so repeated readings add no
     * entries and notify no listeners.
     */
    public synchronized void putDouble(final long timeMillis, final int key, final double value) {
        if (!this.isChanged(key, value)) {
            return;
        }
        this.store(timeMillis, key, value);
    }

    /**
     * Same as putDouble, but always under key 10006.
     */
    public synchronized void putLong(final long timeMillis, final long value) {
        if (!this.isChanged(10006, value)) {
            return;
        }
        this.store(timeMillis, 10006, value);
    }
}
