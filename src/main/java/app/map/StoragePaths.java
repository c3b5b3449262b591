/*
 * Maps a storage kind number to a directory path. Kinds 0 to 2 sit under a Field Mate folder in
 * the shared Download directory, kinds 3 to 5 under the app's external files directory, and any
 * other kind yields an empty string.
 */
package app.map;

import android.os.Environment;

import com.ralmerel.fieldmate.AppService;

import app.map.util.PathUtil;

import java.io.File;
import java.util.Objects;

/**
 * StoragePaths — Resolves the app's storage directories by kind.
 */
public final class StoragePaths {
    public final AppService service;

    public StoragePaths(AppService service) {
        this.service = service;
    }

    public String getPath(int type) {
        String downloadDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/Field Mate";
        File externalFilesDir = this.service.getExternalFilesDir(null);
        // Checked for every kind, even 0 to 2, which do not use it, so an unavailable external
        // files dir makes every lookup throw.
        Objects.requireNonNull(externalFilesDir);
        String base = externalFilesDir.getAbsolutePath();
        switch (type) {
            case 0:
                return downloadDir;
            case 1:
                return PathUtil.join(downloadDir, "/Screenshots");
            case 2:
                return PathUtil.join(downloadDir, "/Exports");
            case 3:
                return PathUtil.join(base, "/Images");
            case 4:
                return PathUtil.join(base, "/Recordings");
            case 5:
                return PathUtil.join(base, "/Resources");
            default:
                return "";
        }
    }
}
