package app.geo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive and folder helpers for the map-file export and import.
 */
public final class ErrorLogger {

    /**
     * Writes the given files and folders into a new zip at outPath. Each root is stored under its
     * own name; folders are walked with paths relative to the root's parent.
     */
    public static boolean zip(File[] roots, String outPath) {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outPath))) {
            for (File root : roots) {
                addToZip(out, root, root.getName());
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void addToZip(ZipOutputStream out, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("Failed to list folder: " + file);
            }
            out.putNextEntry(new ZipEntry(entryName + "/"));
            out.closeEntry();
            for (File child : children) {
                addToZip(out, child, entryName + "/" + child.getName());
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entryName));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, out);
        }
        out.closeEntry();
    }

    /**
     * Extracts every entry of the zip below dir. An entry whose path leaves dir fails the whole
     * extraction.
     */
    public static boolean unzip(File zipFile, String dir) {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile))) {
            File base = new File(dir).getCanonicalFile();
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(base, entry.getName()).getCanonicalFile();
                if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Failed to create folder: " + target);
                    }
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Failed to create folder: " + parent);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(in, out);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Deletes the file, or the folder with everything below it. */
    public static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /** Deletes the file or folder tree and fails when something is left behind. */
    public static void cleanUp(File file) throws IOException {
        deleteRecursively(file);
        if (file.exists()) {
            throw new IOException("Failed to delete: " + file);
        }
    }

    /** Deletes everything inside dir and keeps dir itself. */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
    }
}
