package app.io;

import app.listener.LoggingListener;
import app.map.DownloadRunnable;
import app.map.DriveUploader;
import app.map.DriveWriteTask;
import app.map.UploadListener;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;

/**
 * Second step of a Drive job. Mode 1 (local = local zip, extra = its name) gets the id of the
 * file just created in Drive and uploads the zip's bytes into it. Mode 2 (local = download
 * folder, extra = logger) gets the metadata of a Drive file and downloads it into the folder.
 */
public final class ImportSuccessListener implements OnSuccessListener {
    public final DriveUploader client;
    public final int mode;
    public final Object local;
    public final Object extra;

    public ImportSuccessListener(DriveUploader client, int mode, Object local, Object extra) {
        this.client = client;
        this.mode = mode;
        this.local = local;
        this.extra = extra;
    }

    @Override
    public final void onSuccess(Object result) {
        switch (mode) {
            case 1: {
                String name = (String) extra;
                Task task = Tasks.call(client.executor, new DriveWriteTask(client, (File) local, name, (String) result));
                task.addOnSuccessListener(new UploadListener(name, 0));
                task.addOnCanceledListener(new UploadListener(name, 1));
                task.addOnFailureListener(new UploadListener(name, 2));
                break;
            }
            default:
                client.executor.execute(new DownloadRunnable(client, (String) local,
                        (com.google.api.services.drive.model.File) result, (LoggingListener) extra));
                break;
        }
    }
}
