package agi.foundation.routedesign;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Specifies the speed and acceleration of a path segment relative to the surface of the earth.
 */
public enum SpeedReference
    implements Enumeration
{
    /**
     * The segment's speed and acceleration are specified relative to the supported basis.
     */
    TOTAL(0),

    /**
     * The segment's speed and acceleration are specified relative to the surface of the earth.
     */
    SURFACE(1);

    private SpeedReference(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    private final int value;

    /**
     * Gets the {@link agi.foundation.routedesign.SpeedReference} for the specified integer.
     * @param value The integer value of the {@link agi.foundation.routedesign.SpeedReference}.
     * @return The corresponding {@link agi.foundation.routedesign.SpeedReference}.
     */
    @Nonnull
    public static SpeedReference getFromValue(int value)
    {
        // Inverse of getValue: 0 and 1 map back to their constants, and any other integer throws
        // IllegalArgumentException instead of falling back to the default.
        switch (value) {
            case 0:
                return TOTAL;
            case 1:
                return SURFACE;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Gets the default {@link agi.foundation.routedesign.SpeedReference} for a new {@link agi.foundation.routedesign.SpeedReference}, {@code SpeedReference.TOTAL}.
     * @return The default {@link agi.foundation.routedesign.SpeedReference}.
     */
    @Nonnull
    public static SpeedReference getDefault()
    {
        // Matches the constant with value 0, so a zero-initialized integer maps back to the
        // default.
        return TOTAL;
    }
}
