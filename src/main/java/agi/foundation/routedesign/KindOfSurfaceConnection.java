package agi.foundation.routedesign;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * The type of surface connection to use to connect waypoints on a surface.
 */
public enum KindOfSurfaceConnection
        implements Enumeration {
    /**
     * Connects surface points along a rhumb line.
     */
    RHUMB_LINE(0),

    /**
     * Connects surface points along a geodesic on the
     * {@link agi.foundation.geometry.shapes.Ellipsoid}.
     */
    GEODESIC(1);

    /**
     * Gets the integer value of the enumeration.
     */
    public int getValue() {
        // The integer values are fixed by the constants and are used by getFromValue for lookup.
        return value;
    }

    private final int value;

    KindOfSurfaceConnection(int value) {
        this.value = value;
    }

    /**
     * Gets the {@link KindOfSurfaceConnection} that corresponds to the given integer value.
     * @param value The integer value {@link KindOfSurfaceConnection} to get.
     */
    @Nonnull
    public static KindOfSurfaceConnection getFromValue(int value) {
        switch (value) {
            case 0:
                return RHUMB_LINE;
            case 1:
                return GEODESIC;
        }

        // Values other than 0 and 1 throw rather than falling back to the default.
        throw new IllegalArgumentException("Undefined enum value.");
    }

    /**
     * Gets the default value for the {@link KindOfSurfaceConnection} enumeration.
     */
    @Nonnull
    public static KindOfSurfaceConnection getDefault() {
        // RHUMB_LINE is the default, matching value 0.
        return RHUMB_LINE;
    }
}
