package app.map;

/**
 * Sizes of the event icons drawn by MarkerIconCache, smallest first.
 */
public enum SizeCategory {
    Tiny,
    Small,
    Medium,
    Large
}
