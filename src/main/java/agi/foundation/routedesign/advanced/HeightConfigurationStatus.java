package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Specifies the results of the attempt to connect the heights of the end points.
 */
public enum HeightConfigurationStatus implements Enumeration
{
    /**
     * The heights matched, so no heights were changed.
     */
    HEIGHTS_MATCH (0),

    /**
     * The previous procedure height changed to connect to the next procedure.
     */
    PREVIOUS_HEIGHT_CHANGED (1),

    /**
     * The next procedure's height changed so it could connect to the previous procedure.
     */
    NEXT_HEIGHT_CHANGED (2),

    /**
     * Both procedures' heights changed in order for the heights to connect.
     */
    BOTH_HEIGHTS_CHANGED (3),

    /**
     * No height connection was possible.
     */
    NO_HEIGHT_CONNECTION_POSSIBLE (4),

    /**
     * The previous procedure's height rates are not equal to the height of the next procedure's start.
     */
    PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH (5),

    /**
     * The next procedure's height rates are not equal to the height of the previous procedure's end.
     */
    NEXT_HEIGHT_RATES_DO_NOT_MATCH (6),

    /**
     * It is not possible for the heights to connect and not violate profile dynamics constraints.
     */
    VIOLATES_PROFILE_DYNAMICS (7),

    /**
     * The status code for other errors not listed in this enum.
     */
    OTHER_CONFIGURATION_ERROR (8);

    /**
     * The numeric values are fixed and read back by getFromValue. Adding or reordering constants
     * must keep each name paired with its number.
     */
    private final int value;

    HeightConfigurationStatus(int value)
    {
        this.value = value;
    }

    @Override
    public int getValue()
    {
        return value;
    }

    /**
     * Gets the enum from the given value.
     *
     * @param value The value of the enum.
     * @return The enum for the given value.
     */
    @Nonnull
    public static HeightConfigurationStatus getFromValue(int value)
    {
        // This maps 0 to 8 back to constants and must be kept in step with the values in the
        // constant list.
        switch (value)
        {
            case 0:
                return HEIGHTS_MATCH;
            case 1:
                return PREVIOUS_HEIGHT_CHANGED;
            case 2:
                return NEXT_HEIGHT_CHANGED;
            case 3:
                return BOTH_HEIGHTS_CHANGED;
            case 4:
                return NO_HEIGHT_CONNECTION_POSSIBLE;
            case 5:
                return PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH;
            case 6:
                return NEXT_HEIGHT_RATES_DO_NOT_MATCH;
            case 7:
                return VIOLATES_PROFILE_DYNAMICS;
            case 8:
                return OTHER_CONFIGURATION_ERROR;
            default:
                // Any value outside 0 to 8 throws IllegalArgumentException.
                throw new IllegalArgumentException("Undefined enum value.");
        }
    }

    @Nonnull
    public static HeightConfigurationStatus getDefault() {
        // HeightConfigurationResult also uses this as its field's initial value.
        return HEIGHTS_MATCH;
    }
}
