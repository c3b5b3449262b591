/*
 * Callable that runs one synchronous Drive API request for a DriveUploader and returns the raw
 * response: in mode 0 the file listing of a folder, in any other mode the metadata of one file
 * looked up by id.
 */
package app.map;

import com.google.api.services.drive.Drive;

import java.io.IOException;
import java.util.concurrent.Callable;

public final class DriveQueryTask implements Callable {
    public final int mode;
    public final DriveUploader owner;
    public final String id;

    public DriveQueryTask(DriveUploader owner, String id, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.id = id;
    }

    @Override
    public final Object call() throws IOException {
        switch (mode) {
            case 0: {
                DriveUploader driveUploader = owner;
                String folderId = id;

                Drive.Files drive = driveUploader.drive
                    .files();
                // The query keeps only direct children of folderId that are neither folders nor
                // trashed, and setSpaces limits the search to the user's Drive space; execute
                // returns a single FileList response.
                Drive.Files.List query = drive
                    .list()
                    .setQ(
                        "'" +
                            folderId +
                            "' in parents and mimeType!='application/vnd.google-apps.folder' and trashed=false"
                    );

                return query.setSpaces("drive").execute();
            }
            default: {
                return owner.drive
                    .files()
                    .get(id)
                    .execute();
            }
        }
    }
}
