// Stands in for Play Billing's internal logging helper com.google.android.gms.internal.play_billing.zze,
// which the Play Billing library ships and this build does not have.
package com.google.android.gms.internal.play_billing;

import android.util.Log;

public final class zze
{
	public static void zzm( String tag, String message, Throwable error )
	{
		Log.w( tag, message, error );
	}
}
