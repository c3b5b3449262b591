package billing;

import com.google.android.gms.internal.play_billing.zzlk;

/**
 * Turns a billing log record into the bytes the "proto" transport sends.
 */
public final class Transformer implements com.google.android.datatransport.Transformer<zzlk, byte[]>
{
	@Override
	public byte[] apply( zzlk record )
	{
		return record.toByteArray();
	}
}
