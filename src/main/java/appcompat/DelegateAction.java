package appcompat;

import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import core.AppHelper;

/**
 * Ends the action-mode fade-out started by AppHelper.onDestroyActionMode: hides the mode view,
 * dismisses its popup and clears the finished animation of the delegate held in the helper's
 * second field.
 */
public final class DelegateAction extends ViewPropertyAnimatorListenerAdapter
{
	public final Object target;
	public final int kind;

	public DelegateAction( Object target, int kind )
	{
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onAnimationEnd( View view )
	{
		AppCompatDelegateImpl delegate = (AppCompatDelegateImpl) ((AppHelper) this.target).second;
		delegate.mActionModeView.setVisibility( View.GONE );
		if ( delegate.mActionModePopup != null )
		{
			delegate.mActionModePopup.dismiss();
		}
		else if ( delegate.mActionModeView.getParent() instanceof View )
		{
			ViewCompat.requestApplyInsets( (View) delegate.mActionModeView.getParent() );
		}
		delegate.mActionModeView.killMode();
		delegate.mFadeAnim.setListener( null );
		delegate.mFadeAnim = null;
		ViewCompat.requestApplyInsets( delegate.mSubDecor );
	}
}
