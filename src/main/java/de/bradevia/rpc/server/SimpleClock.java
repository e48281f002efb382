/*
 * Implements Clock from the system calendar: getTime reads the current moment on each call, while
 * getCreationTime returns the moment fixed at construction.
 */
package de.bradevia.rpc.server;

import de.bradevia.rpc.Clock;

import java.util.Calendar;
import java.util.Date;

public class SimpleClock implements Clock
{
	private final Date creationDate;
	
	public SimpleClock()
	{
		creationDate = Calendar.getInstance().getTime();
	}
	
	@Override
	public Date getTime()
	{
		return Calendar.getInstance().getTime();
	}
	
	@Override
	public Date getCreationTime()
	{
		return creationDate;
	}
	
}
