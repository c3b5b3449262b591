/*
 * Limits typed map file names to a fixed character set, accepting allowed input unchanged and
 * stripping the rest with a short toast.
 */
package app.map.dialog;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import app.compat.FontCompatBase;
import com.ralmerel.fieldmate.R;


public final class NameInputFilter implements InputFilter {

    public final MapFilesView filesView;
    public final Context context;

    public NameInputFilter(MapFilesView mapFilesView, Context context) {
        this.filesView = mapFilesView;
        this.context = context;
    }

    @Override
    public final CharSequence filter(CharSequence s, int start, int end, Spanned spanned, int dstart, int dend) {
        // An empty source, as during deletion, yields an empty replacement.
        if (s.length() <= 0) {
            return "";
        }
        if (s.toString().matches("[ a-zA-Z0-9-_äÄöÖåÅüÜ.-]+")) {
            // Returning null tells the framework to keep the source as typed.
            return null;
        }
        // Example: pasting "a/b" shows the toast and inserts "ab".
        Toast.makeText(this.context, FontCompatBase.translateString(this.filesView.getResources().getString(R.string.juhhdhastdsakjdas)), Toast.LENGTH_SHORT).show();
        // Drop the characters that are not allowed
        return s.toString().replaceAll("[^ a-zA-Z0-9-_äÄöÖåÅüÜ.-]", "");
    }
}
