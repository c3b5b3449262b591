package app.map;

/**
 * Two endpoint coordinates with a start and end value.
 */
public final class Segment {

    public Coordinate left;
    public Coordinate right;

    public long start;

    public long end;
}
