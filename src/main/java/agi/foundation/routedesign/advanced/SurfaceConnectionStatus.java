package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 Indicates the state of the configuration of a segment.
*/
public enum SurfaceConnectionStatus implements Enumeration
{
    /**
     The segment has been configured to the lowest level required for the route
     segments and turning model leading to the aircraft state. No further changes
     need to be made, although they could be made for more diagnostic information
     or reported motion (such as when to go from constant to linear acceleration).
    */
    CONFIGURED_CORRECTLY(0),

    /**
     The route segments and turning model leading to the aircraft state cannot
     traverse the turn in a way that makes physical sense. Thus, the route specification
     itself must be altered to be achievable.
    */
    CONNECTION_IS_IMPOSSIBLE(1),

    /**
     The turning model required for this connection has not been configured yet.
     Thus, we do not know if a block defined in the route is physically possible.
     This must be asked of the TurningRouteSegment being connected to.
    */
    PREVIOUS_CONNECTION_UNCONFIGURED(2),

    /**
     The turning model required for this connection has not been configured yet.
     Thus, we do not know if a block defined in the route is physically possible.
     This must be asked of the TurningRouteSegment being connected to.
    */
    NEXT_CONNECTION_UNCONFIGURED(3),

    /**
     The segment has not been configured to the extent of this architecture.
    */
    UNKNOWN(4);

    /**
     * Stable numeric code, kept separate from the declaration order so reordering constants does
     * not change stored values.
     */
    private final int value;
    SurfaceConnectionStatus(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    @Nonnull
    public static SurfaceConnectionStatus getFromValue(int value)
    {
        // Inverse of getValue; any number outside 0 to 4 throws, so new constants must be added
        // here as well.
        switch (value)
        {
            case 0:
                return CONFIGURED_CORRECTLY;

            case 1:
                return CONNECTION_IS_IMPOSSIBLE;

            case 2:
                return PREVIOUS_CONNECTION_UNCONFIGURED;

            case 3:
                return NEXT_CONNECTION_UNCONFIGURED;

            case 4:
                return UNKNOWN;

            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    @Nonnull
    public static SurfaceConnectionStatus getDefault()
    {
        // The default is the configured state, not UNKNOWN, so uninitialized fields read as
        // configured.
        return CONFIGURED_CORRECTLY;
    }
}
