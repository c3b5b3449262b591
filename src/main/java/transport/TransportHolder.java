package transport;

import android.util.Log;

import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transport;
import com.google.android.gms.internal.play_billing.zzlk;

/**
 * The billing logger's transport; unavailable is set when the transport could not be set up,
 * and records are then dropped.
 */
public final class TransportHolder
{
	public Transport<zzlk> transport;
	public boolean unavailable;

	public void send( zzlk record )
	{
		if ( this.unavailable )
		{
			Log.w( "BillingLogger", "Skipping logging since initialization failed." );
			return;
		}
		this.transport.send( Event.ofData( record ) );
	}
}
