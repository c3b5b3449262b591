package appcompat;

import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupWindow;

import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.view.ViewPropertyAnimatorCompat;

/**
 * The action-mode state of appcompat's AppCompatDelegateImpl (package-private there) that
 * AppHelper's action-mode role works on.
 */
public class AppCompatDelegateImpl
{
	public Window mWindow;
	public AppCompatCallback mAppCompatCallback;
	public ActionMode mActionMode;
	public ActionBarContextView mActionModeView;
	public PopupWindow mActionModePopup;
	public Runnable mShowActionModePopup;
	public ViewPropertyAnimatorCompat mFadeAnim;
	public ViewGroup mSubDecor;

	/** No back-invoked callback is registered for an action mode here, so there is nothing to update. */
	public void updateBackInvokedCallbackState()
	{
	}
}
