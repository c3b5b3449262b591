/*
 * Feeds a spinner with colour choices from two parallel resource arrays. Position i pairs label i
 * with colour i, and the item value is the colour int.
 */
package app.map.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.compat.FontCompatBase;

import com.ralmerel.fieldmate.R;

public final class ColorSpinnerAdapter extends BaseAdapter {

    public final Context context;

    public final String[] labels;
    public final int[] colors;

    public ColorSpinnerAdapter(Context context) {
        this.context = context;
        this.labels = context.getResources().getStringArray(R.array.spinnerColorTags);
        this.colors = context.getResources().getIntArray(R.array.spinnerColorValues);
    }

    @Override
    public final int getCount() {
        // The count follows the colours array, so the labels array needs at least as many entries,
        // or getView goes out of bounds.
        return this.colors.length;
    }

    @Override
    public final Object getItem(int i) {
        return this.colors[i];
    }

    @Override
    public final long getItemId(int i) {
        // Ids are simply positions.
        return i;
    }

    // each row shows its label on its own color
    @Override
    public final View getView(int position, View recycledView, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(this.context);

        // A new row is inflated on every call, and its label is passed through
        // FontCompatBase.translateString before display.
        View convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

        TextView textView = (TextView) convertView.findViewById(android.R.id.text1);

        textView.setBackgroundColor(this.colors[position]);
        textView.setTextColor(Color.BLACK);
        textView.setText(FontCompatBase.translateString(this.labels[position]));

        return convertView;
    }
}
