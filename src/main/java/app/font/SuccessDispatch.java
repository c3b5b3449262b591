/*
 * A Runnable that hands the stored typeface to the callback's onTypefaceRetrieved when run. It
 * runs on whichever thread or executor the caller posts it to.
 */
package app.font;

import android.graphics.Typeface;

import androidx.core.provider.FontsContractCompat;

/**
 * Hands a retrieved typeface to the request's callback.
 */
public final class SuccessDispatch implements Runnable
{
	public final FontsContractCompat.FontRequestCallback callback;
	public final Typeface typeface;
	public final int kind;

	public SuccessDispatch( FontsContractCompat.FontRequestCallback callback, Typeface typeface, int kind )
	{
		this.callback = callback;
		this.typeface = typeface;
		this.kind = kind;
	}

	@Override
	public void run()
	{
		this.callback.onTypefaceRetrieved( this.typeface );
	}
}
