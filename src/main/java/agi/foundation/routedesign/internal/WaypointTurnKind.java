package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.Enumeration;
import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/** Type of turn requested in {@link WaypointTurn}. */
@Internal
@Deprecated
public enum WaypointTurnKind implements Enumeration
{
    /** Route turns from incoming to outgoing direction of travel at this waypoint if it results in a shorter path than overshooting the waypoint. */
    TURN_SHORT(0),

    /** Route turns from incoming to outgoing direction of travel shortly before or at this waypoint. */
    TURN_BEFORE(1),

    /** Route turns from incoming to outgoing direction of travel shortly after or at this waypoint. */
    TURN_AFTER(2);

    /** Returns the numeric value of this constant. */
    public int getValue()
    {
        // Stable numeric code, separate from ordinal, so reordering constants does not change it.
        return value;
    }

    /**
    * Returns the enum constant whose numeric value matches the specified value.
    * 
    * @param value The integer value of the enum.
    * @return The enum corresponding to the given value.
    * 
    * @exception IllegalArgumentException Undefined enum value.
    */
    @Nonnull
    public static WaypointTurnKind getFromValue(int value)
    {
        // Must stay in step with the constructor arguments; every defined value maps to exactly
        // one constant.
        switch (value)
        {
        case 0:
            return TURN_SHORT;
        case 1:
            return TURN_BEFORE;
        case 2:
            return TURN_AFTER;
        default:
            // Any value other than 0, 1 or 2, including negatives, is rejected rather than
            // defaulted.
            throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    private WaypointTurnKind(int value)
    {
        this.value = value;
    }

    private final int value;
    
    /** Returns the default value, which is {@link #TURN_SHORT}. */
    @Nonnull
    public static WaypointTurnKind getDefault()
    {
        return TURN_SHORT;
    }
}
