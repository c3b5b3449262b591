/*
 * Opens the system image chooser on creation and copies the picked image into the external cache
 * under a random name. If the EXIF tag asks for rotation, it rotates the actual pixels, then posts
 * the path and decoded bitmap as an ImageCapturedEvent on the default EventBus. Every path through
 * onActivityResult ends in finish(), so the activity lives only for one pick. A cancelled pick, a
 * missing URI, a failed copy or a failed decode posts no event.
 */
package com.ralmerel.fieldmate.ui;

import app.map.ImageCapturedEvent;
import app.map.FileUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import com.ralmerel.fieldmate.R;

import app.compat.FontCompatBase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Objects;
import java.util.UUID;

public class ImagePickerActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        Intent pickerIntent = new Intent();
        pickerIntent.setType("image/*");
        pickerIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Request code 6 must match the check in onActivityResult. This runs on every onCreate,
        // including after recreation.
        startActivityForResult(
            Intent.createChooser(pickerIntent, FontCompatBase.translateString("Pick Image")),
            6 // pick image request code
        );
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only request code 6 with RESULT_OK and non-null data is processed; every other result falls
     * through to the final finish() without posting.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // image picker
        if (requestCode == 6) {
            if (resultCode == RESULT_OK) {
                try {
                    if (data != null) {
                        Uri uri = data.getData();
                        if (uri == null) {
                            finish();
                            return;
                        }

                        // The display name is used only to take its extension for the cache file
                        // name. If getExternalCacheDir returns null, requireNonNull throws and the
                        // catch below ends the pick.
                        String name = FileUtils.getDisplayName(this, uri);

                        // Copy URI to a temp file in the cache.
                        String path = Objects.requireNonNull(getExternalCacheDir()).getAbsolutePath()
                            + "/" + UUID.randomUUID().toString() + FileUtils.getFileExtension(new File(name));
                        if (!FileUtils.copyUriToFile(this, uri, path)) {
                            finish();
                            return;
                        }

                        File file = new File(path);
                        if (!file.exists()) { // image does not exist
                            finish();
                            return;
                        }

                        if (file.exists()) {
                            // If readBytes returns null, bitmap stays null and the null-bitmap
                            // exception below ends the pick without an event.
                            byte[] buffer = FileUtils.readBytes(file);

                            Bitmap bitmap = buffer != null ?
                                BitmapFactory.decodeByteArray(buffer, 0, buffer.length) : null;

                            if (bitmap != null) {
                                // EXIF is read from the cache copy because decodeByteArray ignores
                                // the orientation tag.
                                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                                boolean writeFile = false;

                                // apply the EXIF rotation to the pixels
                                switch (orientation) {
                                    // These three orientations need 180°, 90° and 270°
                                    // rotations. Normal, undefined and mirrored values leave the
                                    // pixels and the file untouched.
                                    case ExifInterface.ORIENTATION_ROTATE_180: {
                                        bitmap = FileUtils.rotateBitmap(bitmap, 180);
                                        writeFile = true;
                                        break;
                                    }
                                    case ExifInterface.ORIENTATION_ROTATE_90: {
                                        bitmap = FileUtils.rotateBitmap(bitmap, 90);
                                        writeFile = true;
                                        break;
                                    }
                                    case ExifInterface.ORIENTATION_ROTATE_270: {
                                        bitmap = FileUtils.rotateBitmap(bitmap, 270);
                                        writeFile = true;
                                        break;
                                    }
                                }

                                // Only a rotated bitmap is written back, as JPEG at quality 100
                                // over the cache copy, so the file matches the posted bitmap. An
                                // unrotated image keeps its original bytes and format, and a
                                // failed delete is only logged.
                                if (writeFile) { // rotated bitmap
                                    if (!file.delete()) {
                                        Log.e("FieldMate", "Failed to delete image");
                                    }

                                    try (FileOutputStream fos = new FileOutputStream(file)) {
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    }
                                }
                            }
                            else {
                                throw new Exception("Null bitmap");
                            }

                            // The event carries both the cache path and the in-memory bitmap,
                            // already rotated when needed.
                            EventBus.getDefault().post(new ImageCapturedEvent(file.getAbsolutePath(), bitmap));
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure, such as a failed EXIF read or the null bitmap, prints a trace
                    // and leads to finish() with no event.
                    ex.printStackTrace();
                }
            }
        }
        finish();
    }
}
