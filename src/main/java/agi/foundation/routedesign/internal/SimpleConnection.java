/*
 * Chooses a connection class from the run-time interfaces of two procedures. The exiting side may
 * be an arc exit or a waypoint, and so may the entering side, giving four arc and waypoint
 * pairings, each mapped to its own connection type with the given strategy passed through. Any
 * other procedure type raises IllegalStateException naming the offending class.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.Localization;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.ConnectionStrategy;

import javax.annotation.Nonnull;

/**
 * Static class that allows for the correct connection class to be created
 */
@Deprecated
@Internal
public final class SimpleConnection 
{
	private SimpleConnection()
	{
	}

	/**
	 * Returns a simple connection between two procedures
	 * 
	 * @param exitingProcedure The exiting procedure
	 * @param enteringProcedure The entering procedure
	 * @param strategy The connection strategy
	 * @return A configurable connection with the given settings
	 */
	@Nonnull
	public static ConfigurableConnection createConnection(@Nonnull ConfigurableSurfaceProcedure exitingProcedure, @Nonnull ConfigurableSurfaceProcedure enteringProcedure, ConnectionStrategy strategy)
	{
		// Each conditional cast yields null when the procedure lacks that interface, so the null
		// checks below do the type dispatch without further casting.
		IExitArcSurfaceProcedure exitingArcProcedure = exitingProcedure instanceof IExitArcSurfaceProcedure ? (IExitArcSurfaceProcedure)exitingProcedure : null;
		IEntryArcSurfaceProcedure enteringArcProcedure = enteringProcedure instanceof IEntryArcSurfaceProcedure ? (IEntryArcSurfaceProcedure)enteringProcedure : null;
		IWaypointProcedure enteringWaypointProcedure = enteringProcedure instanceof IWaypointProcedure ? (IWaypointProcedure)enteringProcedure : null;
		if (exitingArcProcedure != null)
		{
			// The arc interface is tested before the waypoint one, so an entering procedure
			// implementing both is connected as an arc entry.
			if (enteringArcProcedure != null)
			{
				return new ArcToArcConnection(exitingArcProcedure, enteringArcProcedure, strategy);
			}
			else if (enteringWaypointProcedure != null)
			{
				return new ArcToWaypointConnection(exitingArcProcedure, enteringWaypointProcedure, strategy);
			}
			else
			{
				// The message reports the entering procedure's class, since the exiting side was
				// valid.
				throw new IllegalStateException(Localization.simpleConnectionInvalidProcedureType(enteringProcedure.getClass()));
			}
		}
		else
		{
			// Reached only when the exiting procedure is not an arc exit, so arc exit takes
			// precedence here too.
			IWaypointProcedure exitingWaypointProcedure = exitingProcedure instanceof IWaypointProcedure ? (IWaypointProcedure)exitingProcedure : null;
			if (exitingWaypointProcedure != null)
			{
				if (enteringArcProcedure != null)
				{
					return new WaypointToArcConnection(exitingWaypointProcedure, enteringArcProcedure, strategy);
				}
				else if (enteringWaypointProcedure != null)
				{
					return new WaypointToWaypointConnection(exitingWaypointProcedure, enteringWaypointProcedure, strategy);
				}
				else
				{
					throw new IllegalStateException(Localization.simpleConnectionInvalidProcedureType(enteringProcedure.getClass()));
				}
			}
			else
			{
				// Neither exit interface matched, so the exiting procedure's class is reported
				// regardless of the entering one.
				throw new IllegalStateException(Localization.simpleConnectionInvalidProcedureType(exitingProcedure.getClass()));
			}
		}
	}
}
