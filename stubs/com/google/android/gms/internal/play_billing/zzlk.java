// Stands in for Play Billing's internal log record com.google.android.gms.internal.play_billing.zzlk
// (a protobuf message and its builder), which the Play Billing library ships and this build does not have.
package com.google.android.gms.internal.play_billing;

public final class zzlk
{
	public zzku clientInfo;
	public zzjz failure;
	public zzkd success;
	public zzlq details;

	public static Builder zzc()
	{
		return new Builder();
	}

	/** The record carries no wire form here; it is sent as an empty message. */
	public byte[] toByteArray()
	{
		return new byte[0];
	}

	public static final class Builder
	{
		private final zzlk record = new zzlk();

		public Builder zzo( zzku clientInfo )
		{
			this.record.clientInfo = clientInfo;
			return this;
		}

		public Builder zza( zzjz failure )
		{
			this.record.failure = failure;
			return this;
		}

		public Builder zzm( zzkd success )
		{
			this.record.success = success;
			return this;
		}

		public Builder zzp( zzlq details )
		{
			this.record.details = details;
			return this;
		}

		public zzlk zzf()
		{
			return this.record;
		}
	}
}
