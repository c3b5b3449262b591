/*
 * Loads each event id's filtered flag from the events table into an insertion-ordered map, holding
 * the database monitor while reading. If the table yields no rows, it seeds eighteen event codes
 * as unfiltered and writes them back.
 */
package app.map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;

public final class EventFilterStore extends ListenerRegistry {

    public final MarkerDatabase database;
    public final LinkedHashMap filters;

    public EventFilterStore(final MarkerDatabase database) {
        this.database = database;
        final LinkedHashMap loaded;
        synchronized (database) {
            loaded = new LinkedHashMap();
            try (SQLiteDatabase readableDatabase = database.getReadableDatabase();
                 Cursor rawQuery = readableDatabase.rawQuery("SELECT id, filtered FROM events", null)) {
                while (rawQuery.moveToNext()) {
                    // A filtered value of 1 reads as true; any other stored value reads as false.
                    loaded.put(rawQuery.getInt(0), rawQuery.getInt(1) == 1);
                }
            }
        }
        this.filters = loaded;
        if (this.filters.isEmpty()) {
            // These are the same codes MapEvent turns into messages.
            for (final int i : new int[]{100, 101, 200, 201, 300, 301, 400, 401, 500, 501, 600, 601, 700, 701, 800, 801, 802, 803}) {
                this.filters.put(i, false);
            }
            synchronized (this.database) {
                this.database.saveEvents(this.filters, false);
            }
        }
    }
}
