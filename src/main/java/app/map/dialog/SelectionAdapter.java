/*
 * Adapter whose rows are built fresh for every position; it owns the two selection lists, and each
 * row's checkbox gets a SelectionListener that fills them and updates the matching ListItem.
 */
package app.map.dialog;

import com.ralmerel.fieldmate.R;
import app.map.ListItem;
import app.map.Note;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// List of checkable rows (checkbox, icon, label) bound to ListItem entries.
public final class SelectionAdapter extends ArrayAdapter<ListItem> {
    public final int selectionMode;     // 1 = notes go to selectedNotes, otherwise keys go to selectedKeys
    /**
     * Filled and emptied by SelectionListener when selectionMode is 1; starts empty.
     */
    public final ArrayList<Note> selectedNotes;
    /**
     * Filled and emptied by SelectionListener for any other selectionMode; starts empty.
     */
    public final ArrayList<String> selectedKeys;

    public SelectionAdapter(Context context, int selectionMode) {
        super(context, R.layout.item);
        this.selectionMode = selectionMode;
        this.selectedNotes = new ArrayList<>();
        this.selectedKeys = new ArrayList<>();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int resId = R.layout.item;
        // A new row is inflated on every call and convertView is ignored, so each row gets fresh
        // views and a fresh listener.
        View v = LayoutInflater.from(this.getContext()).inflate(resId, null);
        ListItem item = this.getItem(position);
        // A null item yields the blank inflated row with no listener attached.
        if (item == null) return v;
        CheckBox box = v.findViewById(R.id.row_check);
        ImageView symbol = v.findViewById(R.id.row_symbol);
        TextView label = v.findViewById(R.id.row_name);
        // The checked state is set before the listener is attached, so binding never fires a
        // change callback, and notifyDataSetChanged redraws each box from item.selected.
        box.setChecked(item.selected);
        symbol.setImageBitmap(item.icon);
        label.setText(item.name);
        box.setOnCheckedChangeListener(new SelectionListener(this, item));
        return v;
    }
}
