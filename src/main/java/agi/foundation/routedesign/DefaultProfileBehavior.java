package agi.foundation.routedesign;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Enumerates the possible default solutions (follow the terrain constant height, find the minimum heightprofile that avoids all obstacles, or use a standard transition profile).
 */
public enum DefaultProfileBehavior implements Enumeration {

    /** Fly at constant profile above the terrain wherever possible. */
    FOLLOW_TERRAIN(0),

    /** Find the minimum altitude vertical solution which avoids all terrain obstacles. */
    AVOID_TERRAIN(1),

    /** Use a standard transition connection profile that uses specified approach dynamics and rates. */
    STANDARD_CONNECTION(2);

    /**
     * The integer stays stable even if the constants are reordered. Unlike ordinal(), it is what
     * getFromValue maps back from.
     */
    private final int value;

    private DefaultProfileBehavior(int value) {
        this.value = value;
    }

    /**
     * Gets the value associated with this enum value.
     * @return The value associated with this enum value.
     */
    @Override
    public int getValue() {
        return value;
    }

    /**
     * Gets the enum value associated with the specified value.
     * @param value The value whose associated enum value will be returned.
     * @return The enum value associated with {@code value}.
     */
    @Nonnull
    public static DefaultProfileBehavior getFromValue(int value) {
        // This must stay the exact inverse of the constructor arguments. Any other integer throws
        // rather than returning null.
        switch (value) {
            case 0:
                return FOLLOW_TERRAIN;
            case 1:
                return AVOID_TERRAIN;
            case 2:
                return STANDARD_CONNECTION;
            default:
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Gets the default enum value.
     * @return The default enum value.
     */
    @Nonnull
    public static DefaultProfileBehavior getDefault() {
        // DefaultConnectionBehavior's public constructor replaces this default with
        // STANDARD_CONNECTION.
        return FOLLOW_TERRAIN;
    }
}
