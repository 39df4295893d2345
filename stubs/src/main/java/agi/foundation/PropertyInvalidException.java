// Stand-in for the absent core library's type agi.foundation.PropertyInvalidException: only the members this library calls.
package agi.foundation;

import javax.annotation.Nonnull;

/**
 * Thrown when a property of an object has a value that does not allow the requested operation.
 */
public class PropertyInvalidException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /** Reason used when a property is negative. */
    public static final String PropertyCannotBeNegative = "The property cannot be negative.";

    /** Reason used when a property is null. */
    public static final String PropertyCannotBeNull = "The property cannot be null.";

    /** Reason used when a collection property is empty. */
    public static final String PropertyCannotHaveZeroElements = "The property cannot have zero elements.";

    /**
     * Initializes the exception.
     *
     * @param propertyName The name of the invalid property.
     * @param message Why the property is invalid.
     */
    public PropertyInvalidException(String propertyName, String message) {
        super("The property '" + propertyName + "' is invalid. " + message);
    }

    /** Throws unless the value is greater than zero. */
    public static void validateGreaterThanZero(double value, @Nonnull String propertyName, String message) {
        if (!(value > 0.0)) {
            throw new PropertyInvalidException(propertyName, message);
        }
    }

    /** Throws if the value is negative (or NaN). */
    public static void validateNonNegative(double value, @Nonnull String propertyName) {
        if (!(value >= 0.0)) {
            throw new PropertyInvalidException(propertyName, PropertyCannotBeNegative);
        }
    }

    /** Throws if the value is null. */
    public static void validateNonNull(Object value, @Nonnull String propertyName) {
        if (value == null) {
            throw new PropertyInvalidException(propertyName, PropertyCannotBeNull);
        }
    }

    /** Throws if the value is NaN. */
    public static void validateNotNaN(double value, @Nonnull String propertyName) {
        if (Double.isNaN(value)) {
            throw new PropertyInvalidException(propertyName, "The property cannot be NaN.");
        }
    }
}
