package app.map;

import android.graphics.Bitmap;

/**
 * One row of the map-file and export lists: a key (note id or Drive file id), the shown name, the
 * row icons and the checked state.
 */
public final class ListItem {
    public final String id;
    public final String name;
    public final Bitmap icon;
    public final Bitmap selectIcon;
    public boolean selected;

    public ListItem(String id, String name, Bitmap icon, Bitmap selectIcon, boolean selected) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.selectIcon = selectIcon;
        this.selected = selected;
    }
}
