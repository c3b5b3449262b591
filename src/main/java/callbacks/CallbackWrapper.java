package callbacks;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;

import androidx.appcompat.view.SupportActionModeWrapper;
import androidx.collection.SimpleArrayMap;

/**
 * Wraps a framework action-mode callback for support action modes (the fields of appcompat's
 * SupportActionModeWrapper.CallbackWrapper, package-private there).
 */
public class CallbackWrapper
{
	public final ActionMode.Callback mWrappedCallback;
	public final Context mContext;
	public final SimpleArrayMap<Menu, Menu> mMenus = new SimpleArrayMap<>();

	public CallbackWrapper( Context context, ActionMode.Callback callback )
	{
		this.mContext = context;
		this.mWrappedCallback = callback;
	}

	public ActionMode getActionModeWrapper( androidx.appcompat.view.ActionMode mode )
	{
		return new SupportActionModeWrapper( this.mContext, mode );
	}
}
