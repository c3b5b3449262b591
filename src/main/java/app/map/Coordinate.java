/*
 * Mutable longitude and latitude pair, both held as doubles.
 */
package app.map;

public final class Coordinate {

    public double longitude;
    public double latitude;
}
