package app.map;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * File, bitmap and screen helpers shared by the screens, the importers and the exporters.
 */
public final class FileUtils {

    /** Date and time shown for markers, for example "2024-05-17 14:03". */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    /** Date only, for example "2024-05-17". */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /** Time of day for the timeline labels, for example "14:03:27". */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The extension with its dot, for example ".jpg"; "" when the name has none. */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    public static String removeExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Decodes a raw image resource and writes it as "<directory>/<resource name>.png". */
    public static void saveRawResourceAsPng(Context context, int rawId, String directory) {
        File file = new File(directory, context.getResources().getResourceEntryName(rawId) + ".png");
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The whole file, or null when it cannot be read. */
    public static byte[] readBytes(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return readStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeBytes(String path, byte[] bytes) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyFile(File source, File target) throws Exception {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    public static boolean copyUriToFile(Context context, Uri uri, String path) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            copy(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The name the content provider shows for the uri, else the uri's last path segment. */
    public static String getDisplayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? "" : segment;
    }

    public static void listFilesRecursive(File directory, List<File> files) {
        File[] children = directory.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                listFilesRecursive(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /**
     * The first of "<path><ext>", "<path> (1)<ext>", "<path> (2)<ext>", ... that does not exist, or
     * null when none up to 1000 is free.
     */
    public static File getUniqueFile(String path, String extension) {
        File file = new File(path + extension);
        for (int i = 1; file.exists(); i++) {
            if (i > 1000) return null;
            file = new File(path + " (" + i + ")" + extension);
        }
        return file;
    }

    /** Writes into result the name, or "<name> (n)" with the first n that no other name uses. */
    public static void makeUniqueName(String name, StringBuilder result, Collection<String> names) {
        String unique = name;
        for (int i = 1; names.contains(unique); i++) {
            unique = name + " (" + i + ")";
        }
        result.setLength(0);
        result.append(unique);
    }

    /**
     * An attribute of the first <info> element in the info.xml inside a map file (a zip), or ""
     * when the file, the element or the attribute is missing.
     */
    public static String readInfoAttribute(File mapFile, String key) {
        try (ZipFile zip = new ZipFile(mapFile)) {
            ZipEntry entry = null;
            for (ZipEntry candidate : java.util.Collections.list(zip.entries())) {
                if (new File(candidate.getName()).getName().equals("info.xml")) {
                    entry = candidate;
                    break;
                }
            }
            if (entry == null) return "";
            String xml;
            try (InputStream in = zip.getInputStream(entry)) {
                xml = new String(readStream(in));
            }
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("info")) {
                    String value = parser.getAttributeValue(null, key);
                    return value == null ? "" : value;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static byte[] readStream(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
    }
}
