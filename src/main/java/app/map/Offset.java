/*
 * Mutable pair of x and y doubles, set by the constructor and writable afterwards.
 */
package app.map;

public final class Offset {
    public double x;
    public double y;

    public Offset(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
