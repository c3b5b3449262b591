/*
 * Immutable pair of a text and an integer count, both set once.
 */
package app.map;

public final class CountedLabel {
    public final String text;
    public final int count;

    public CountedLabel(String text, int count) {
        this.text = text;
        this.count = count;
    }
}
