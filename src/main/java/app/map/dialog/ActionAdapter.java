/*
 * Supplies rows for an action list in one of two modes fixed by the constructor used. Kind 0
 * builds each row itself from a LabeledImage, showing its image and label. Kind 1 leaves row views
 * to ArrayAdapter and reports each position as a stable item id.
 */
package app.map.dialog;

import app.map.LabeledImage;

import com.ralmerel.fieldmate.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public final class ActionAdapter extends ArrayAdapter {
	public final int kind;

	public ActionAdapter(Context context) {
		super(context, R.layout.action_item);
		kind = 0;
	}

	public ActionAdapter(Context context, int resourceId, int textViewResourceId, Object[] objects) {
		super(context, resourceId, textViewResourceId, objects);
		kind = 1;
	}

	@Override
	public long getItemId(int position) {
		switch (kind) {
			case 1:
				return position;
			default:
				return super.getItemId(position);
		}
	}

	@Override
	public boolean hasStableIds() {
		switch (kind) {
			case 1:
				return true;
			default:
				return super.hasStableIds();
		}
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		switch (kind) {
			case 0: {
				// A new row is inflated on every call, and any recycled view is ignored. A null
				// item leaves the inflated layout as it is; otherwise the badge is cleared so it
				// shows no image.
				view = LayoutInflater.from(getContext()).inflate(R.layout.action_item, null);
				LabeledImage item = (LabeledImage) getItem(i);
				if (item != null) {
					ImageView imageView = (ImageView) view.findViewById(R.id.icon);
					TextView textView = (TextView) view.findViewById(R.id.text);
					ImageView badge = (ImageView) view.findViewById(R.id.badge);
					imageView.setImageBitmap(item.image);
					textView.setText(item.label);
					badge.setImageBitmap(null);
				}
				return view;
			}
			default: {
				return super.getView(i, view, viewGroup);
			}
		}
	}
}
