package gc;

import java.util.concurrent.atomic.AtomicBoolean;

import core.AppHelper;

/**
 * Runs the collection task of an AppHelper kind 15 (its second field) on the collector thread,
 * then clears the running flag (its first field) so the next startCollector can start again.
 */
public final class CollectorTask implements Runnable
{
	public final AppHelper collector;

	public CollectorTask( AppHelper collector )
	{
		this.collector = collector;
	}

	@Override
	public void run()
	{
		try
		{
			((Runnable) this.collector.second).run();
		}
		finally
		{
			((AtomicBoolean) this.collector.first).set( false );
		}
	}
}
