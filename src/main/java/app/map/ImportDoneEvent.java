package app.map;

/**
 * Posted on the event bus after imported markers were stored, so the map-file list reloads.
 */
public final class ImportDoneEvent {
}
