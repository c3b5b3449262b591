/*
 * Downloads one Google Drive file into a local directory on the calling thread and reports the
 * outcome on the EventBus as a CountedLabel. The constructor captures the DriveUploader, the
 * target directory and the Drive file metadata. run checks that the resolved destination stays
 * inside the directory, buffers the whole download in memory and writes it out. It then hands the
 * written file to a TaskRunnable on the RxJava io scheduler, and any exception along the way
 * becomes a "Download failed" label instead of propagating.
 */
package app.map;

import com.google.api.services.drive.model.File;

import app.compat.FontCompatBase;
import app.listener.LoggingListener;
import app.dispatch.TaskRunnable;
import org.greenrobot.eventbus.EventBus;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import app.ui.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

public final class DownloadRunnable implements Runnable {
    /**
     * The only constructor sets this to 0, so run only takes the download branch, where the
     * Object-typed fields are cast back to their real types.
     */
    public final int mode;
    public final Object owner;
    public final Object input;
    public final Object extra;

    public DownloadRunnable(DriveUploader owner, String dirPath,
                     File dlFile, LoggingListener listener
    ) {
        this.mode = 0;
        this.owner = owner;
        this.input = dirPath;
        this.extra = dlFile;
    }

    /**
     * Walks up the parent chain starting at the file's parent and returns true once one equals
     * baseDir. Both paths are canonical, so equals compares resolved paths. For example, with base
     * /d the name a/b.txt passes at its second parent, while ../x resolves to /x and fails.
     */
    private static boolean isInside(java.io.File baseDir, java.io.File file) {
        for (java.io.File p = file.getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(baseDir)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                String dirPath = (String) input;
                File dlFile = (File) extra;
                DriveUploader uploader = (DriveUploader) owner;

                try {
                    java.io.File file = new java.io.File(dirPath + "/" + dlFile.getName());
                    // Canonicalizing both paths collapses ".." segments and links before the
                    // containment check, so the Drive file name cannot place the write outside
                    // dirPath.
                    java.io.File baseDir = new java.io.File(dirPath + "/").getCanonicalFile();
                    if (!isInside(baseDir, file.getCanonicalFile())) {
                        throw new java.io.IOException("Invalid file name: " + dlFile.getName());
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    uploader.drive.files().get(dlFile.getId()).executeMediaAndDownloadTo(stream);

                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] byteArray = stream.toByteArray();
                        fileOutputStream.write(byteArray);
                    }

                    stream.close();

                    CompositeDisposable holder = AppManager.instance.disposables;
                    TaskRunnable runnable = new TaskRunnable(file, 2);
                    Completable job = Completable.fromRunnable(runnable);
                    Completable scheduled = job.subscribeOn(Schedulers.io());
                    // The follow-up task runs asynchronously on the io scheduler and its
                    // subscription is kept in the app-wide CompositeDisposable, so the completion
                    // label below is posted without waiting for it.
                    holder.add(scheduled.subscribe());

                    EventBus
                            .getDefault()
                            .post(new CountedLabel(
                                    FontCompatBase.translateString("Download complete") + ": " + dlFile.getName(), 0));
                } catch (Exception e) {
                    EventBus
                            .getDefault()
                            .post(new CountedLabel(
                                    FontCompatBase.translateString("Download failed") + ": " + dlFile.getName(), 0));
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
