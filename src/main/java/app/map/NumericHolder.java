/*
 * Mutable holder of one Number, which stays null until it is assigned.
 */
package app.map;

public final class NumericHolder {
    public Number value;
}
