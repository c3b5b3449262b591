/*
 * Reports either the live system time or a stored fixed time, depending on the enabled flag.
 * Changing the stored time asks each registered map controller's view to redraw, unless the
 * timeline clock is enabled.
 */
package app.map;

import app.map.dialog.MapController;
import app.ui.AppManager;

public final class ClockState extends ListenerRegistry
{
	public boolean enabled;
	public long time;

	public final synchronized long getTime()
	{
		// While enabled, the stored time is ignored, so a setTime call still triggers redraws but
		// does not change what this returns.
		return enabled ? System.currentTimeMillis() : time;
	}

	public final synchronized boolean isEnabled()
	{
		return enabled;
	}

	public final synchronized void setEnabled( boolean enabled )
	{
		// Unlike setTime, changing the flag notifies no listener.
		if( this.enabled == enabled ) return;
		this.enabled = enabled;
	}

	public final synchronized void setTime( long time )
	{
		if( this.time == time ) return;
		this.time = time;
		// Each listener is cast to MapController, and postInvalidate schedules a redraw of its map
		// view on the UI thread.
		for( Listener observer : items )
		{
			MapController controller = ( MapController ) observer;
			// While the timeline clock is enabled, no listener is redrawn.
			if( AppManager.instance.timelineClock.isEnabled() ) continue;
			controller.mapView.postInvalidate();
		}
	}
}
