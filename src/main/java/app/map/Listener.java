package app.map;

/**
 * Registered with a ListenerRegistry; refresh() asks the listener to redraw.
 */
public interface Listener {
    void refresh();
}
