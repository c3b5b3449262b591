/*
 * List of map files built from the NoteStore, one row per note, plus a name dialog whose confirm
 * button is handled by MenuClickListener. reloadList clears the adapter and rebuilds every row
 * from the store, and the constructor calls it once after the adapter is attached. The two bitmaps
 * are decoded once and shared by every row.
 */
package app.map.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.compat.FontCompatBase;
import app.map.ListItem;
import app.map.MenuClickListener;
import app.map.Note;
import app.map.NoteStore;
import app.ui.AppManager;
import app.util.DialogHelper;
import com.ralmerel.fieldmate.R;

import java.util.List;

public final class MapFilesView extends ListView {

    public final MarkerListAdapter adapter;
    public final Bitmap baseOnIcon;
    public final Bitmap baseOffIcon;

    public MapFilesView(Context context) {
        super(context);
        this.baseOnIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_base_on_24);
        this.baseOffIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_base_off_24);
        // The two-argument constructor puts the adapter in mode 1, which uses the map file row
        // layout.
        MarkerListAdapter eventListAdapter = new MarkerListAdapter(this, context);
        this.adapter = eventListAdapter;
        setAdapter(eventListAdapter);
        reloadList();
    }

    public final void showNameDialog(Context context, String title, String buttonLabel, ListItem listItem) {
        StringBuilder sb = new StringBuilder();
        sb.append(FontCompatBase.translateString("Name"));
        sb.append(":");
        String label = sb.toString();
        String hint = FontCompatBase.translateString("Set name");
        NameInputFilter nameInputFilter = new NameInputFilter(this, context);
        // The view is inflated with the app service as its context, while the dialog itself uses
        // the context passed in.
        View view = LayoutInflater.from(AppManager.instance.appService).inflate(R.layout.dialog_edittext, null);
        TextView textView = (TextView) view.findViewById(R.id.textViewEdit);
        EditText editText = (EditText) view.findViewById(R.id.editTextId);
        // With a list item, the field starts with its name and the cursor at the end; with null,
        // it starts empty and shows only the hint.
        if (listItem != null) {
            String name = listItem.name;
            editText.setText(name);
            editText.setSelection(name.length());
        }
        textView.setText(label);
        editText.setHint(hint);
        // setFilters replaces any earlier filters on the field, so NameInputFilter is the only one
        // applied.
        editText.setFilters(new InputFilter[]{nameInputFilter});
        // setCancelable(false) means the dialog closes only through its buttons; the edit text and
        // the item are handed to MenuClickListener.
        DialogHelper.showDialog("Cancel", new AlertDialog.Builder(context).setTitle(title).setView(view).setCancelable(false).setPositiveButton(FontCompatBase.translateString(buttonLabel), new MenuClickListener(this, 2, editText, listItem)), null);
    }

    public final void reloadList() {
        MarkerListAdapter eventListAdapter = this.adapter;
        eventListAdapter.clear();
        NoteStore noteStore = AppManager.instance.markerFiles;
        int lastFileId = noteStore.lastFileId;
        List<Note> notes = noteStore.getNotes();
        for (Note note : notes) {
            int id = note.id;
            // The note id is stored as a decimal string, which MarkerListAdapter parses back, and
            // the row matching lastFileId starts selected.
            ListItem listItem = new ListItem(String.valueOf(id), note.text, this.baseOnIcon, this.baseOffIcon, id == lastFileId);
            eventListAdapter.add(listItem);
        }
        eventListAdapter.notifyDataSetChanged();
    }
}
