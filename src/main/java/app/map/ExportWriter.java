/*
 * Base for export writers. Each subclass supplies optional info.xml content through getInfo, plus
 * its own prepare step, and calls writeExport to lay out one export on disk. The parent directory
 * is fixed at construction: a storage path when temporary, otherwise a new random folder under the
 * external cache dir. writeExport creates a folder there and writes info.xml, extra files and the
 * data into it. It may then zip the folder, and hands the result to the upload client when the
 * writer is not temporary and a client is set.
 */
package app.map;

import app.geo.ErrorLogger;
import app.ui.AppManager;
import app.util.ColorMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;

public abstract class ExportWriter {

    /**
     * Parent of every export folder this writer creates; it is chosen once in the constructor.
     */
    public final File directory;
    public final boolean temporary;


    public ExportWriter(boolean temporary) {
        this.temporary = temporary;

        final String storage;

        if (this.temporary) {
            storage = AppManager.instance.storage.getPath(2);
        }
        else {
            // A random UUID folder per writer keeps non-temporary exports from different writers
            // apart.
            storage = AppManager.instance.appService.getExternalCacheDir().getAbsolutePath()
                    + "/" + UUID.randomUUID().toString();
        }

        directory = new File(storage);
    }

    public abstract String getInfo();

    public abstract void prepare();

    /*
        Writes info.xml, the extra files and the data into a new folder, compresses it
        according to the current mode and hands the result to the uploader unless temporary.
     */
    public final synchronized void writeExport(String name, byte[] data, String extension, String relativePath, ArrayList<File> relativeFiles) throws Exception {
        // The folder is named after the data name without its extension. A null path or a failed
        // mkdirs aborts before any file is written.
        File file = FileUtils.getUniqueFile(directory.getAbsolutePath() + "/" + FileUtils.removeExtension(name), "");
        if (file == null || !file.mkdirs()) {
            throw new Exception("Failed to create folder");
        }
        String info = getInfo();
        // A null info means no info.xml is written; the bytes use the platform default charset.
        if (info != null) {
            File infoFile = new File(file.toString() + "/info.xml");
            try (FileOutputStream stream = new FileOutputStream(infoFile)) {
                stream.write(info.getBytes());
            }
            if (!infoFile.exists()) {
                throw new Exception("Failed to create info.xml file");
            }
        }
        if (relativePath != null) {
            File filesFolder = new File(file.toString() + "/" + relativePath);
            // mkdirs returns false when the folder already exists, so relativePath must name a
            // subfolder that is not there yet.
            if (!filesFolder.mkdirs()) {
                throw new Exception("Failed to create extra folder");
            }
            if (relativeFiles != null) {
                for (File relativeFile : relativeFiles) {
                    FileUtils.copyFile(relativeFile, new File(filesFolder.toString() + "/" + relativeFile.getName()));
                }
            }
        }

        // The data file keeps the full name, extension included, inside the new folder.
        File dataFile = new File(file.toString() + "/" + name);
        try (FileOutputStream stream = new FileOutputStream(dataFile)) {
            stream.write(data);
        }

        // Mode 0 zips the folder itself into a sibling file with the given extension. Mode 1 zips
        // only its entries, so they sit at the archive root. Any other value leaves the plain data
        // file as the result. In both zip modes the folder is deleted after a successful zip.
        int compressionMode = ColorMode.ordinal(2);
        File result = dataFile;

        switch (compressionMode) {
            case 0:
                result = FileUtils.getUniqueFile(file.getAbsolutePath(), extension);
                if (result == null) {
                    throw new Exception("Export already exists");
                }
                if (!ErrorLogger.zip(new File[]{new File(file.getAbsolutePath())}, result.getAbsolutePath())) {
                    throw new Exception("Failed to compress export");
                } else {
                    ErrorLogger.deleteRecursively(file);
                }
                break;
            case 1:
                result = FileUtils.getUniqueFile(file.getAbsolutePath(), extension);
                if (result == null) {
                    throw new Exception("Export already exists");
                }
                File[] files = file.listFiles();
                if (files == null) {
                    throw new Exception("Failed to list files from folder");
                }
                if (!ErrorLogger.zip(files, result.getAbsolutePath())) {
                    throw new Exception("Failed to compress export");
                } else {
                    ErrorLogger.deleteRecursively(file);
                }
                break;
        }
        // Upload is skipped for temporary writers, and also when AppManager has no client.
        if (!temporary) {
            DriveUploader client = AppManager.instance.driveClient;
            if (client != null) {
                client.uploadFile(result);
            }
        }
    }
}
