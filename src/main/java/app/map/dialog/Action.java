/*
 * Contract for objects that perform one operation when execute runs.
 */
package app.map.dialog;

public interface Action {
    void execute();
}
