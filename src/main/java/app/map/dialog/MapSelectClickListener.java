/*
 * Makes a map file the active one, saves the position of that file's first marker as the map
 * position, and navigates to the map screen.
 */
package app.map.dialog;

import android.view.View;

import app.map.Marker;
import app.map.NoteStore;
import app.ui.AppManager;
import com.ralmerel.fieldmate.MainActivity;
import com.ralmerel.fieldmate.R;

import java.util.ArrayList;

public final class MapSelectClickListener implements View.OnClickListener {

    public final int fileId;

    public MapSelectClickListener(int fileId) {
        this.fileId = fileId;
    }

    @Override
    public final void onClick(View view) {
        NoteStore noteStore = AppManager.instance.markerFiles;
        int fileId = this.fileId;
        noteStore.setLastFileId(fileId);
        ArrayList<Marker> markers = AppManager.instance.dataStore.getMarkers(fileId);
        // An empty file leaves the saved map position as it was.
        if (!markers.isEmpty()) {
            Marker mapObject = markers.get(0);
            double latitude = mapObject.latitude;
            double longitude = mapObject.longitude;
            AppManager.saveMapPosition(latitude, longitude);
        }
        MainActivity mainActivity = AppManager.instance.activity;
        // With no activity attached, the selection and position are still saved; the back stack is
        // popped before the map destination is navigated to.
        if (mainActivity != null) {
            mainActivity.getNavController().popBackStack();
            mainActivity.getNavController().navigate(R.id.navigation_map, null);
        }
    }
}
