package preference;

import android.os.Handler;

/**
 * The handler and sync runnable of a preference list adapter (the private mHandler and
 * mSyncRunnable of androidx.preference's PreferenceGroupAdapter).
 */
public class PreferenceRefresher
{
	public Handler handler;
	public Runnable syncRunnable;
}
