/*
 * Callable that performs one Drive write for a DriveUploader, chosen by which constructor built
 * it. Mode 0 uploads a local file's bytes as new content of an existing Drive file and then
 * deletes the local copy. Mode 1 creates a new file entry with no content under a parent folder
 * and returns its id. Both work synchronously inside call and throw on failure.
 */
package app.map;

import android.util.Log;

import app.util.DialogHelper;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

public final class DriveWriteTask implements Callable {
    public final int mode;
    public final DriveUploader owner;
    public final Object source;
    public final String name;
    public final String extra;

    /**
     * Mode 0 keeps source as the local file, name as the Drive file name to set, and extra as the
     * id of the Drive file to update.
     */
    public DriveWriteTask(DriveUploader owner, File source,
                   String name, String extra
    ) {
        this.mode = 0;
        this.owner = owner;
        this.source = source;
        this.name = name;
        this.extra = extra;
    }

    /**
     * Mode 1 stores its arguments crosswise: name holds the parent folder id, extra the MIME type
     * and source the new file's name, and call unpacks them in that same order.
     */
    public DriveWriteTask(DriveUploader owner, String dirId,
                   String mimeType, String name
    ) {
        this.mode = 1;
        this.owner = owner;
        this.name = dirId;
        this.extra = mimeType;
        this.source = name;
    }

    @Override
    public final Object call() throws Exception {
        switch (mode) {
            case 0: {
                DriveUploader driveUploader = owner;
                String fileName = name;
                String fileId = extra;

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                File file = (File) source;

                try (FileInputStream input = new FileInputStream(file)) {
                    // Reads in 50000-byte steps and copies out only the bytes each read filled, so
                    // a 120000-byte file is appended as 50000, 50000 and 20000; read returns -1 at
                    // end of stream, which ends the loop.
                    byte[] buffer = new byte[50000];

                    while (true) {
                        int length = input.read(buffer);
                        if (length <= 0) {
                            break;
                        }

                        byte[] chunk = Arrays.copyOf(buffer, length);
                        stream.write(chunk);
                    }
                }

                stream.close();

                // An empty local file is rejected here, before any request reaches Drive.
                if (stream.size() == 0) {
                    throw new Exception("Failed to create stream");
                }

                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                com.google.api.services.drive.model.File setBody = body.setName(fileName);
                ByteArrayContent content = new ByteArrayContent(null, stream.toByteArray());
                Drive.Files drive = driveUploader.drive.files();
                Drive.Files.Update updateRequest =
                        drive.update(fileId, setBody, content);
                com.google.api.services.drive.model.File updated = updateRequest.execute();

                if (updated == null || updated.isEmpty()) {
                    throw new Exception(DialogHelper.concat("Failed to update file in Google Drive: ", fileName));
                }

                // The local file is removed only after Drive returned a non-empty updated record;
                // a failed delete is just logged and call still returns normally.
                if (!file.delete()) {
                    Log.e("FieldMate", "Failed to remove file: " + file.getName());
                }

                return null;
            }
            default: {
                DriveUploader driveUploader = owner;
                String parentId = name;
                String mimeType = extra;
                String name = (String) source;

                com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                // An empty parent id falls back to root, Drive's alias for the top of the user's
                // Drive, so the new file always gets exactly one parent.
                com.google.api.services.drive.model.File setParents = body.setParents(
                        Collections.singletonList(parentId.isEmpty() ? "root" : parentId));
                com.google.api.services.drive.model.File setMimeType = setParents.setMimeType(mimeType);
                com.google.api.services.drive.model.File setName = setMimeType.setName(name);

                Drive.Files drive = driveUploader.drive.files();
                com.google.api.services.drive.model.File file = drive.create(setName).execute();

                if (file == null) {
                    throw new Exception(DialogHelper.concat("Failed to create file in Google Drive: ", name));
                }

                return file.getId();
            }
        }
    }
}
