/*
 * Mutable marker fields; numbers start at zero and text fields as empty strings rather than null.
 */
package app.map;

public final class MarkerDraft {
    public int kind = 0;
    public String title = "";
    public int style = 0;
    public String description = "";
}
