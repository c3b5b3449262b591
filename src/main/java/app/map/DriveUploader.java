/*
 * Holds the Drive client and a cached thread pool used to run Drive tasks off the calling thread.
 * uploadFile creates a zip-typed file entry in the saved folder on that pool through a mode-1
 * DriveWriteTask, then attaches success, cancel and failure listeners to the resulting Play
 * services Task. A missing local file or an exception while setting this up is reported at once on
 * the EventBus.
 */
package app.map;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.services.drive.Drive;

import app.compat.FontCompatBase;
import org.greenrobot.eventbus.EventBus;
import app.io.ImportSuccessListener;
import core.AppHelper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DriveUploader {
    public final Drive drive;
    public final ExecutorService executor;

    public DriveUploader(Drive drive) {
        this.executor = Executors.newCachedThreadPool();
        this.drive = drive;
    }

    public final void uploadFile(File dbFile) {
        // The saved folder id is passed on unchanged; DriveWriteTask turns an empty id into the
        // Drive root.
        String folderId = (String) AppHelper.fromSavedFolder().first;

        try {
            if (!dbFile.exists()) {
                throw new Exception("File doesn't exist");
            }

            String name = dbFile.getName();
            DriveWriteTask callable = new DriveWriteTask(this, folderId, "application/zip", name);
            // Tasks.call returns immediately; the create request runs on executor and the
            // listeners fire later, the success one receiving the new file id returned by the
            // callable.
            Task task = Tasks.call(executor, callable);
            task.addOnSuccessListener(
                new ImportSuccessListener(this, 1, dbFile, name));
            task.addOnCanceledListener(
                new UploadListener(name, 3));
            task.addOnFailureListener(
                new UploadListener(name, 4));
        } catch (Exception e) {
            EventBus
                .getDefault()
                .post(new CountedLabel(
                    FontCompatBase.translateString("Upload failed") + ": " + dbFile.getName(), 0));
            e.printStackTrace();
        }
    }
}
