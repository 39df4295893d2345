package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;

import javax.annotation.Nonnull;

/**
 * A base class for classes that implement a single surface maneuver.
 */
public abstract class RouteProcedure extends RouteSegment {

    /**
     * Initializes a new instance.
     */
    protected RouteProcedure() {
        // The license is checked at construction, so no procedure can be created without a valid
        // license.
        ComponentLibrary.getRouteDesign().validateLicense();
    }

    /**
     * Initializes a new instance that is an exact copy of an existing instance.
     * @param source
     *          The existing instance to copy.
     * @param context
     *          The <see cref="CopyContext"/> that tracks the copy operation and manages instance remapping.
     */
    protected RouteProcedure(
            @Nonnull
            RouteProcedure source,
            @Nonnull
            CopyContext context
    ) {
        super(source, context);
    }

    /**
     * Determines whether this instance and the specified object, which must also be a RouteSegment, have the same definition.
     * For DefinitionalObject-derived classes, this is a deeper check than simply testing for reference equality.
     * This method checks that the other object is a {@link RouteProcedure} and defers to
     * {@link #checkForSameDefinition(RouteProcedure)}.
     * @param other The other route segment.
     * @return true if the definition of the current object is the same as the specified object; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(RouteSegment other) {

        // Any segment that is not a procedure, including a connection, is never equal to a
        // procedure.
        RouteProcedure segment = other instanceof RouteProcedure ? (RouteProcedure)other : null;
        return segment != null && this.checkForSameDefinition(segment);
    }

    /**
     * Allows derived types to check for definitional equality. This method only needs to consider the members
     * introduced by the derived type, as the base class <see cref="RouteProcedure"/> will compare its own members
     * before invoking this method.
     * @param other
     *         The procedure to test for equality. This instance will always be of the exact same type as this object.
     * @return true if this instance has the same definition as {@code other}; otherwise, false.
     */
    protected abstract boolean checkForSameDefinition(RouteProcedure other);

    /**
     * Computes the definition hash code, using the hash code from a base class if possible.
     * The simplest implementation is to combine a unique ID for your type with the value
     * returned from super.computeCurrentDefinitionHashCode(). If overriding this
     * method, make sure your hash code always matches the semantics of checkForSameDefinition.
     * @return The object's definition hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The type constant keeps procedures' hash codes apart from those of other segment types
        // that hash the same base members.
        return HashCode.combine(
            367184,
            super.computeCurrentDefinitionHashCode());
    }

    /**
     * Gets the {@link ConfigurableSurfaceProcedure} corresponding to the surface path of the route.
     */
    public abstract ConfigurableSurfaceProcedure getSurfacePath();
}
