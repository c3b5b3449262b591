/*
 * Dialog click handler that runs one destructive action, chosen by the code given at construction,
 * whatever button was pressed. Action 2 empties the diary table, and 3 deletes the .jpg files in
 * storage folder 1. Action 4 signs out of Google and drops the Drive client and saved folder. Any
 * other code deletes each marker's image and audio files, empties the markers table and reloads
 * the in-memory note list. Database writes hold the helper's monitor, so they cannot overlap other
 * code synchronized on the same helper.
 */
package app.map.dialog;

import app.map.FileUtils;
import app.map.Marker;
import app.map.Note;
import app.map.NoteStore;
import app.ui.AppManager;
import app.util.DialogHelper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.ralmerel.fieldmate.MainActivity;

import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.Map;

public final class ClearDataClickListener implements DialogInterface.OnClickListener {
   public final int action;

   @Override
   public void onClick(DialogInterface dialog, int which) {
      switch(this.action) {
      case 2: {
         SQLiteOpenHelper dataStore = AppManager.instance.dataStore;
         synchronized(dataStore) {
            // Try-with-resources closes the database after the delete, while the lock on the
            // helper is still held.
            try (SQLiteDatabase db = dataStore.getWritableDatabase()) {
               db.execSQL("DELETE FROM diary");
            }
         }
         return;
      }
      case 3: {
         // Only plain files whose extension is .jpg are removed, and subfolders and other files
         // stay. listFiles gives null on an I/O error, and that case is skipped.
         File folder = new File(AppManager.instance.storage.getPath(1));
         if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (files != null) {
               int count = files.length;

               for(int index = 0; index < count; ++index) {
                  File file = files[index];
                  if (!file.isDirectory() && FileUtils.getFileExtension(file).equals(".jpg")) {
                     try {
                        // A false result is turned into an exception only so that it gets printed.
                        // The loop then goes on with the next file.
                        if (!file.delete()) {
                           throw new Exception("Failed to delete file: " + file.getName());
                        }
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  }
               }
            }
         }
         return;
      }
      case 4: {
         MainActivity activity = AppManager.instance.activity;
         if (activity != null) {
            try {
               // signOut is started but not awaited, and the client and Drive folder are cleared
               // at once. An exception on any of these lines skips the lines after it, and it is
               // only printed.
               GoogleSignIn.getClient(activity, MainActivity.signInOptions).signOut();
               AppManager.instance.driveClient = null;
               MainActivity.saveDriveFolder("", "", true);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
         return;
      }
      default: {
         NoteStore noteStore = AppManager.instance.markerFiles;
         // Files are deleted before the table is emptied, because the marker names that build the
         // file paths are read from the database.
         for (Map.Entry entry : noteStore.noteDao.getMarkerFiles().entrySet()) {
            for (Marker mapObject : noteStore.noteDao.getMarkers(((Note) entry.getValue()).id)) {
               // An object with hasImage has a .jpeg under storage path 3. Missing files are skipped,
               // and failed deletes are only logged.
               if (mapObject.hasImage) {
                  File file = new File(DialogHelper.concat(new StringBuilder().append(noteStore.database.getPath(3)).append("/"), mapObject.name, ".jpeg"));
                  if (file.exists() && !file.delete()) {
                     Log.e("FieldMate", "Failed to delete image: " + file.getName());
                  }
               }

               // An object with hasAudio has a .3gp under storage path 4, with the same skip and log
               // rules.
               if (mapObject.hasAudio) {
                  File file = new File(DialogHelper.concat(new StringBuilder().append(noteStore.database.getPath(4)).append("/"), mapObject.name, ".3gp"));
                  if (file.exists() && !file.delete()) {
                     Log.e("FieldMate", "Failed to delete audio: " + file.getName());
                  }
               }
            }
         }

         // Locking the helper keeps the delete from running alongside other synchronized use of
         // the same helper.
         SQLiteOpenHelper noteDao = noteStore.noteDao;
         synchronized(noteDao) {
            try (SQLiteDatabase db = noteDao.getWritableDatabase()) {
               db.execSQL("DELETE FROM markers");
            }
         }

         // In-memory lists are cleared and reloaded from the now empty table, with the recreated
         // Default file 0, before file 0 becomes the current file.
         AppManager.instance.markerRepository.markers.clear();
         noteStore.notes.clear();
         noteStore.noteDao.ensureDefaultFile();
         noteStore.notes = noteStore.noteDao.getMarkerFiles();
         // The last file id is set only after the list is reloaded, so it points into the fresh
         // list.
         AppManager.instance.markerFiles.setLastFileId(0);
         return;
      }
      }
   }

   public ClearDataClickListener(int action) {
      this.action = action;
   }
}
