package agi.foundation.routedesign;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Represents the height reference of the route.
  */
public enum RouteHeightReference implements Enumeration {

    /**
     * The height defined along the route is the height with respect to the surface shape.
     */
    SURFACE_SHAPE(0),
    /**
     * The height defined along the route is the height with respect to the mean sea level surface.
     */
    MEAN_SEA_LEVEL(1);

    private RouteHeightReference(int value) {
        this.value = value;
    }

    /**
     * Gets the enum value as int.
     */
    public int getValue() {
        return this.value;
    }
    private final int value;

    /**
     * Gets the enum value from an int value.
     * @param value 'An integer representing the enum'
     * @return 'The enum with the matching value'.
     */
    @Nonnull
    public static RouteHeightReference getFromValue(int value) {
        // Only 0 and 1 are defined; any other value throws rather than falling back to the
        // default.
        switch (value) {
            case 0: return SURFACE_SHAPE;
            case 1: return MEAN_SEA_LEVEL;
            default: throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    /**
     * Returns the default value for the enumeration type.
     */
    @Nonnull
    public static RouteHeightReference getDefault() {
        // SURFACE_SHAPE, value 0, is the default.
        return SURFACE_SHAPE;
    }
}
