package app.font;

import androidx.core.provider.FontsContractCompat;

/**
 * Hands a failed font request's reason to the request's callback.
 */
public final class FailureDispatch implements Runnable
{
	public final FontsContractCompat.FontRequestCallback callback;
	public final int reason;

	public FailureDispatch( FontsContractCompat.FontRequestCallback callback, int reason )
	{
		this.callback = callback;
		this.reason = reason;
	}

	@Override
	public void run()
	{
		this.callback.onTypefaceRequestFailed( this.reason );
	}
}
