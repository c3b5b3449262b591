package app.util;

/**
 * Helpers for modes stored as 1-based numbers: ordinal gives the 0-based index of mode v.
 */
public final class ColorMode {

    public static int ordinal(int mode) {
        return mode - 1;
    }

    /** KML geometry for placemark mode 1, 2 or 3: 0 polygon, 1 line, 2 point. */
    public static int toMode(int mode) {
        return mode - 1;
    }

    public static StringBuilder styledText(String text) {
        return new StringBuilder(text);
    }
}
