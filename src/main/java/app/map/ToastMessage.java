package app.map;

/**
 * EventBus payload for a map banner: box is the text, major how long it shows in milliseconds and
 * minor its style (0 default, 1 warning, 2 highlighted).
 */
public final class ToastMessage {
    public final String box;
    public final int major;
    public final int minor;

    public ToastMessage(String text, int durationMillis) {
        this(text, durationMillis, 0);
    }

    public ToastMessage(String text, int durationMillis, int style) {
        this.box = text;
        this.major = durationMillis;
        this.minor = style;
    }
}
