/*
 * List view of map layers with one row per entry of the given id-to-Boolean map, shown through a
 * mode 0 MarkerListAdapter with checkbox rows.
 */
package app.map.dialog;

import android.content.Context;
import android.widget.ListView;

import app.map.MapEvent;
import app.map.SizeCategory;
import app.ui.AppManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class LayerListView extends ListView {

    public final MarkerListAdapter adapter;
    public final LinkedHashMap layers;

    public LayerListView(Context context, LinkedHashMap linkedHashMap) {
        super(context);
        this.layers = linkedHashMap;
        MarkerListAdapter eventListAdapter = new MarkerListAdapter(context);
        this.adapter = eventListAdapter;
        setAdapter(eventListAdapter);
        // LinkedHashMap keeps insertion order, so rows follow the order in which the map was
        // filled; the Boolean is negated before it goes into MapEvent, together with the large
        // marker icon for that layer id.
        for (Map.Entry entry : (Set<Map.Entry>) linkedHashMap.entrySet()) {
            int layerId = ((Integer) entry.getKey()).intValue();
            this.adapter.add(new MapEvent(layerId, !((Boolean) entry.getValue()).booleanValue(), AppManager.instance.markerIcons.getMarker(layerId, SizeCategory.Large)));
        }
    }
}
