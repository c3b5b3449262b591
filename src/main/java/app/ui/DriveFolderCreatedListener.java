package app.ui;

import com.google.android.gms.tasks.OnSuccessListener;
import com.ralmerel.fieldmate.MainActivity;

/**
 * Saves the Drive folder that was just created, by the id the create task returns, as the app's
 * folder.
 */
public final class DriveFolderCreatedListener implements OnSuccessListener<Object> {
    public final MainActivity activity;
    public final String folderName;
    public final int mode;

    public DriveFolderCreatedListener(MainActivity activity, String folderName, int mode) {
        this.activity = activity;
        this.folderName = folderName;
        this.mode = mode;
    }

    @Override
    public void onSuccess(Object folderId) {
        MainActivity.saveDriveFolder((String) folderId, folderName, true);
    }
}
