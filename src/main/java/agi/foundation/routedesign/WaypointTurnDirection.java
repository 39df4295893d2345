package agi.foundation.routedesign;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * The turn direction before hitting the waypoint.
 */
public enum WaypointTurnDirection implements Enumeration
{
	/**
	 * No turn direction was specified.
	 */
	UNSPECIFIED(0),
	/**
	 * Turn to the right when facing the direction of travel.
	 */
	RIGHT(1),
	/**
	 * Turn to the left when facing the direction of travel.
	 */
	LEFT(2);

	WaypointTurnDirection(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	@Nonnull
	public static WaypointTurnDirection getFromValue(int value) {
		switch (value) {
			// UNSPECIFIED means no direction is forced, so the turn side is left to whichever arc
			// the incoming connection can reach.
			case 0: return UNSPECIFIED;
			case 1: return RIGHT;
			case 2: return LEFT;
		}
		throw new IllegalArgumentException("Undefined enum value.");
	}

    @Nonnull
    public static WaypointTurnDirection getDefault()
    {
        // The default is UNSPECIFIED, so a procedure chooses its turn side unless a direction is
        // set.
        return UNSPECIFIED;
    }

	private final int value;
}
