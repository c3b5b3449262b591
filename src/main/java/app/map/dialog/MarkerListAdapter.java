/*
 * ArrayAdapter with two row types chosen by constructor: checkbox rows for map events (mode 0) and
 * rows for map files (mode 1). Each file row works out its state when drawn, reading the selected
 * file id from preferences and the marker count from the data store, and attaches listeners for
 * selecting, the options menu and the checkbox. getView inflates a new row on every call and does
 * not reuse the recycled view.
 */
package app.map.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.compat.FontCompatBase;
import app.map.CheckChangeListener;
import app.map.ListItem;
import app.map.MapEvent;
import app.map.Note;
import app.ui.AppManager;
import com.ralmerel.fieldmate.R;

public final class MarkerListAdapter extends ArrayAdapter {

    // mode 0: the context of an event list, mode 1: the owning MapFilesView
    public final Object owner;
    public final int mode;

    public MarkerListAdapter(Context context) {
        super(context, R.layout.item_event_checkbox);
        this.mode = 0;
        this.owner = context;
    }

    public MarkerListAdapter(MapFilesView mapFilesView, Context context) {
        super(context, R.layout.item_map_files_checkbox);
        this.mode = 1;
        this.owner = mapFilesView;
    }

    @Override
    public final View getView(int position, View view, ViewGroup viewGroup) {
        switch (this.mode) {
            case 0:
                view = LayoutInflater.from((Context) this.owner).inflate(R.layout.item_event_checkbox, null);
                MapEvent mapEvent = (MapEvent) getItem(position);
                // A null item leaves the inflated row unfilled, but the row is still returned.
                if (mapEvent != null) {
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.event_checkbox);
                    ImageView imageView = (ImageView) view.findViewById(R.id.event_icon);
                    TextView textView = (TextView) view.findViewById(R.id.event_text);
                    checkBox.setChecked(mapEvent.checked);
                    imageView.setImageBitmap(mapEvent.icon);
                    textView.setText(mapEvent.message);
                    // setChecked runs before the listener is attached, so filling the row does not
                    // write back into the event; later toggles write straight into this MapEvent.
                    checkBox.setOnCheckedChangeListener(new MapCheckChangeListener(mapEvent, 0));
                }
                return view;

            default:
                view = LayoutInflater.from(getContext()).inflate(R.layout.item_map_files_checkbox, null);
                ListItem listItem = (ListItem) getItem(position);
                if (listItem != null) {
                    SharedPreferences sharedPreferences = AppManager.instance.prefs;
                    // Selection comes from the stored preference, which defaults to 0, not from
                    // the item, and is written back into listItem.selected on each draw.
                    int fileId = sharedPreferences.getInt("marker_file_id", 0);
                    int itemId = -1;
                    try {
                        // A non-numeric id leaves itemId at -1, which then drives the note lookup
                        // and every listener below.
                        itemId = Integer.parseInt(listItem.id);
                    } catch (NumberFormatException unused) {
                    }
                    listItem.selected = fileId == itemId;
                    Note note = (Note) AppManager.instance.markerFiles.notes.get(itemId);
                    // Example: a file named "Trail" with no stored markers, or with no note for
                    // its id, shows as "Trail (empty)", with the suffix translated.
                    boolean isEmptyFile = note == null || AppManager.instance.dataStore.getMarkers(note.id).isEmpty();
                    String text = listItem.name;
                    if (isEmptyFile) {
                        text = text + " (" + FontCompatBase.translateString("empty") + ")";
                    }
                    CheckBox checkBox = (CheckBox) view.findViewById(R.id.file_checkbox);
                    ImageView imageView = (ImageView) view.findViewById(R.id.file_icon);
                    TextView textView = (TextView) view.findViewById(R.id.file_text);
                    ImageView selectView = (ImageView) view.findViewById(R.id.map_files_checkbox_select);
                    checkBox.setChecked(listItem.selected);
                    imageView.setImageBitmap(listItem.icon);
                    textView.setText(text);
                    selectView.setImageBitmap(listItem.selectIcon);
                    // The select icon activates the file, a long press on the name opens its
                    // options, and the checkbox goes to CheckChangeListener with mode 1 and this
                    // adapter.
                    selectView.setOnClickListener(new MapSelectClickListener(itemId));
                    textView.setOnLongClickListener(new MapLongClickListener(this, itemId, listItem));
                    checkBox.setOnCheckedChangeListener(new CheckChangeListener(itemId, 1, this));
                }
                return view;
        }
    }
}
