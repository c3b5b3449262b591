package app.map;

/**
 * EventBus event posted by MainActivity.saveDriveFolder when the Google Drive folder is set or
 * cleared; empty values mean Drive is not activated.
 */
public final class DriveFolderSelected {
    public final String folderId;
    public final String folderName;

    public DriveFolderSelected(String folderId, String folderName) {
        this.folderId = folderId;
        this.folderName = folderName;
    }
}
