/*
 * Takes a Drive file listing and makes sure a folder with the wanted name is recorded. If a listed
 * file has exactly that name, its id and name are saved through MainActivity.saveDriveFolder;
 * otherwise a folder is created. Creation runs on the client's executor, with a created listener
 * for success and DriveFolderListener for cancel (mode 3) and failure (mode 0).
 */
package app.ui;

import app.map.DriveUploader;
import app.map.DriveWriteTask;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.ralmerel.fieldmate.MainActivity;

import java.util.Iterator;

public final class DriveFolderSearchListener implements OnSuccessListener {
    public final com.ralmerel.fieldmate.MainActivity activity;
    public final String folderName;
    public final DriveUploader driveClient;
    public final boolean silent;

    public DriveFolderSearchListener(MainActivity mainActivity, String folderName, DriveUploader uploader, boolean silent) {
        this.activity = mainActivity;
        this.folderName = folderName;
        this.driveClient = uploader;
        this.silent = silent;
    }

    @Override
    public final void onSuccess(Object result) {
        FileList results = (FileList) result;
        String name = this.folderName;

        Iterator files = results.getFiles().iterator();

        File file;
        while (true) {
            // An empty list, or no match after the last file, leads to creation with an empty
            // first argument and the Drive folder MIME type.
            if (!files.hasNext()) {
                DriveUploader client = this.driveClient;
                DriveWriteTask createFolderTask = new DriveWriteTask(
                        client,
                        "",
                        "application/vnd.google-apps.folder",
                        name
                );

                Task task = Tasks.call(client.executor, createFolderTask);
                task.addOnSuccessListener(new DriveFolderCreatedListener(activity, name, 0));
                task.addOnCanceledListener(new DriveFolderListener(activity, this.silent, 3));
                task.addOnFailureListener(new DriveFolderListener(activity, this.silent, 0));

                return;
            }

            file = (File) files.next();
            // The comparison is exact and case-sensitive, and the first matching file wins.
            if (name.equals(file.getName())) {
                break;
            }
        }

        com.ralmerel.fieldmate.MainActivity.saveDriveFolder(file.getId(), file.getName(), true);

    }
}
