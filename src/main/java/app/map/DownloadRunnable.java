package app.map;

import com.google.api.services.drive.model.File;

import app.compat.FontCompatBase;
import app.core.LoggingListener;
import app.dispatch.TaskRunnable;
import app.event.EventBus;
import app.font.FontCallback;
import app.font.FontLoader;
import app.font.FontProvider;
import app.font.FontRequest;
import app.geo.FontProviderLookup;
import app.geo.FontResultCallback;
import app.rx.DisposableHolder;
import app.rx.IoScheduler;
import app.rx.MappedSource;
import app.rx.ObservableMap;
import app.ui.AppManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

public final class DownloadRunnable implements Runnable {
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

    public DownloadRunnable(FontRequest req,
                     FontResultCallback cb,
                     ThreadPoolExecutor pool
    ) {
        this.mode = 1;
        this.owner = req;
        this.input = cb;
        this.extra = pool;
    }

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
                DriveUploader loader = (DriveUploader) owner;

                try {
                    java.io.File file = new java.io.File(dirPath + "/" + dlFile.getName());
                    java.io.File baseDir = new java.io.File(dirPath + "/").getCanonicalFile();
                    if (!isInside(baseDir, file.getCanonicalFile())) {
                        throw new java.io.IOException("Invalid file name: " + dlFile.getName());
                    }
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    loader.drive.files().get(dlFile.getId()).executeMediaAndDownloadTo(stream);

                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        byte[] byteArray = stream.toByteArray();
                        fileOutputStream.write(byteArray);
                    }

                    stream.close();

                    DisposableHolder holder = AppManager.instance.unitFormatter;
                    TaskRunnable runnable = new TaskRunnable(file, 2);
                    MappedSource availability = new MappedSource(runnable, 0);
                    IoScheduler scheduler = IoScheduler.instance;
                    ObservableMap dataSet = availability.subscribeOn(scheduler);
                    MappedSource next = new MappedSource(dataSet, 1);
                    holder.add(next.collect());

                    EventBus
                            .get()
                            .post(new StatusEvent(
                                    FontCompatBase.translateString("Download complete") + ": " + dlFile.getName(), 0));
                } catch (Exception e) {
                    EventBus
                            .get()
                            .post(new StatusEvent(
                                    FontCompatBase.translateString("Download failed") + ": " + dlFile.getName(), 0));
                    e.printStackTrace();
                }
                break;
            }
            default: {
                FontRequest request = (FontRequest) owner;
                FontResultCallback callback = (FontResultCallback) input;
                ThreadPoolExecutor pool = (ThreadPoolExecutor) extra;

                try {
                    FontProvider provider = FontProviderLookup.findProvider(request.authority);
                    if (provider == null) {
                        throw new RuntimeException(
                                "EmojiCompat font provider not available on this device.");
                    }
                    FontLoader loader = (FontLoader) provider.loader;
                    synchronized (loader.lock) {
                        loader.executor = pool;
                    }
                    FontCallback fontCallback = new FontCallback(callback, pool);
                    provider.loader.load(fontCallback);
                } catch (Throwable e) {
                    callback.onFailed(e);
                    pool.shutdown();
                }
                break;
            }
        }
    }
}
