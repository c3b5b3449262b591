/*
 * Orders LocationSample objects by timeMillis, oldest first. Long.compare avoids the overflow that
 * subtracting two long times could give.
 */
package app.common;

import app.map.LocationSample;

import java.util.Comparator;

/**
 * Mode 1 orders LocationSample objects by timeMillis, oldest first.
 */
public final class SortComparator implements Comparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        // The casts throw ClassCastException for anything that is not a LocationSample.
        return Long.compare(((LocationSample) a).timeMillis, ((LocationSample) b).timeMillis);
    }
}
