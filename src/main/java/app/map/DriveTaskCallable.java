package app.map;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Drive query run on the client's executor. Mode 0 lists the folders in the user's Drive, so the
 * configured export folder can be found by name.
 */
public final class DriveTaskCallable implements Callable {
    public final DriveUploader owner;
    public final int mode;

    public DriveTaskCallable(DriveUploader owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final Object call() throws IOException {
        return owner.drive
            .files()
            .list()
            .setQ("mimeType='application/vnd.google-apps.folder' and trashed=false")
            .setSpaces("drive")
            .execute();
    }
}
