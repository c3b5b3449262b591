// Stands in for Play Billing's internal com.google.android.gms.internal.play_billing.zzku
// (the client information attached to each billing log record), which the Play Billing library ships and this build does not have.
package com.google.android.gms.internal.play_billing;

public final class zzku
{
}
