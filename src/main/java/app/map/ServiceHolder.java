package app.map;

import com.ralmerel.fieldmate.AppService;

/**
 * Mutable holder for one AppService reference that can be set after construction.
 */
public final class ServiceHolder
{
	public AppService service;
}
