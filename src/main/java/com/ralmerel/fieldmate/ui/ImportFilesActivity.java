/*
 * Lets the user pick one or more files of any type and copies each into the external cache as a
 * ".map" file. It keeps only the copies whose "guid" info attribute is non-empty and lists their
 * display names in a multiple-choice dialog. Import passes the list view and the kept files to
 * MenuClickListener, and Cancel goes to ConfirmClickListener. If nothing qualifies, a translated
 * error is posted as a CountedLabel on the default EventBus and the activity finishes; it also
 * finishes on a cancelled or empty result.
 */
package com.ralmerel.fieldmate.ui;

import app.map.MenuClickListener;
import app.map.ConfirmClickListener;
import app.map.CountedLabel;
import app.map.FileUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.greenrobot.eventbus.EventBus;

import com.ralmerel.fieldmate.R;

import app.compat.FontCompatBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

public class ImportFilesActivity extends Activity {

    public static final int NO_REQUEST = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_files);

        Bundle extras = getIntent().getExtras();
        // The title defaults to empty and is taken from the "title" extra when extras exist;
        // Bundle.getString returns null if that key is absent.
        String title = "";

        if (extras != null) {
            title = extras.getString("title");
        }

        // get all file types
        Intent importFileIntent = new Intent().setType("*/*")
            .setAction(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // Request code 5 must match the check in onActivityResult. A recreated activity still
        // has its chooser open and gets its result.
        if (savedInstanceState == null) {
            startActivityForResult(
                Intent.createChooser(importFileIntent, title),
                5 // import files request code
            );
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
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
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // file picker
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                if (data != null) { // files picked
                    // The chooser returns several picks in ClipData and a single pick through
                    // getData; both end up in this one list.
                    ArrayList<Uri> uris = new ArrayList<>();

                    if (data.getClipData() != null) { // multiple files
                        for (int i=0; i<data.getClipData().getItemCount(); i++) {
                            uris.add(data.getClipData().getItemAt(i).getUri());
                        }
                    }
                    else { // single file
                        uris.add(data.getData());
                    }

                    ArrayList<File> files = new ArrayList<>();
                    ArrayList<String> names = new ArrayList<>();

                    for (Uri uri : uris) {
                        String name = FileUtils.getDisplayName(this, uri);

                        // Copy URI to a file in the cache.
                        String path = Objects.requireNonNull(getExternalCacheDir()).getAbsolutePath()
                            + "/" + UUID.randomUUID().toString() + ".map";

                        // A failed copy skips only that file; the remaining picks are still
                        // checked.
                        if (!FileUtils.copyUriToFile(this, uri, path)) {
                            continue;
                        }

                        File file = new File(path);
                        if (file.exists()) { // file exists
                            // files and names are filled together, so row i of the list view
                            // always matches files.get(i).
                            if (!FileUtils.readInfoAttribute(file, "guid").isEmpty()) {
                                files.add(file);
                                names.add(name);
                            }
                        }
                    }

                    if (!files.isEmpty()) { // we have valid files
                        // Open file selection dialog with valid filenames in
                        // cache.
                        ListView view = new ListView(this);
                        // Multiple choice lets the user tick a subset; the Import listener
                        // receives the view and the matching files list.
                        view.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        view.setAdapter(new ArrayAdapter(this,
                            android.R.layout.simple_list_item_multiple_choice, names));

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);

                        // Because the dialog is not cancelable, back presses and outside taps do
                        // not dismiss it; it ends only through Import or Cancel, both given this
                        // activity.
                        builder.setTitle(FontCompatBase.translateString("Import")).setView(view)
                            .setPositiveButton(FontCompatBase.translateString("Import"),
                                new MenuClickListener(this, 3, view, files))
                            .setNegativeButton(FontCompatBase.translateString("Cancel"),
                                new ConfirmClickListener(this, 1))
                            .setCancelable(false);

                        AlertDialog alert = builder.create();
                        // finish() is not called on this path, so the activity stays open behind
                        // the dialog.
                        alert.show();
                    }
                    else {
                        EventBus.getDefault().post(new CountedLabel(
                            FontCompatBase.translateString("Error: Invalid import files"), 1));
                        finish();
                    }
                }
                else {
                    finish();
                }
            }
            else {
                finish();
            }
        }
    }
}
