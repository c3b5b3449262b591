package app.map;

/**
 * Marks the views that a DelayedNotifier may be told to redraw.
 */
public interface Refreshable {
}
