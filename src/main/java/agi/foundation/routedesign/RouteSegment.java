package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.SurfaceSegment;

import javax.annotation.Nonnull;

/**
 * Represents a segment of a route.
 */
public abstract class RouteSegment extends DefinitionalObject {

    /**
     * Initializes a new instance.
     */
    protected RouteSegment() {
        // The license is checked at construction, so no segment can be created without a valid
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
    protected RouteSegment(
            @Nonnull
            RouteSegment source,
            @Nonnull
            CopyContext context
    ) {
        super(source, context);
    }

    /**
     * Determines whether this instance and the specified object, which must also be a DefinitionalObject, have the same definition.
     * This method checks that the other object is a {@link RouteSegment} and defers to
     * {@link #checkForSameDefinition(RouteSegment)}.
     * @param obj The other object.
     * @return true if the definition of the current object is the same as the specified object; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject obj) {

        RouteSegment segment = obj instanceof RouteSegment ? (RouteSegment)obj : null;
        // Anything that is not a RouteSegment is unequal; otherwise the comparison goes on to the
        // segment-level check.
        return segment != null && this.checkForSameDefinition(segment);
    }

    /**
     * Allows derived types to check for definitional equality. This method only needs to consider the members
     * introduced by the derived type, as the base class <see cref="RouteSegment"/> will compare its own members
     * before invoking this method.
     * @param other
     *         The segment to test for equality. This instance will always be of the exact same type as this object.
     * @return true if this instance has the same definition as {@code other}; otherwise, false.
     */
    protected abstract boolean checkForSameDefinition(RouteSegment other);

    /**
     * Computes the definition hash code, using the hash code from a base class if possible.
     * The simplest implementation is to combine a unique ID for your type with the value
     * returned from super.computeCurrentDefinitionHashCode(). If overriding this
     * method, make sure your hash code always matches the semantics of checkForSameDefinition.
     * @return The object's definition hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // Subclasses fold this value into their own hash codes through super.
        return HashCode.combine(
            9871324,
            super.computeCurrentDefinitionHashCode());
    }

    /**
     * Creates a {@link ConfigurableProfile} from this wrapper class.
     * This {@link ConfigurableProfile} retains a reference to all the
     * wrapper classes with which it was constructed.
     * Implementers should not initialize the result object's sequence.
     * @param sharedSegmentPath The {@link SurfaceSegment} that this profile is bound to.
     *
     * @returns A new {@link ConfigurableProfile} that is initialized from the parameters
     * of this instance and which retains references to the {@code sharedSegmentPath}.
     */
    public abstract ConfigurableProfile createConfigurableProfile(SurfaceSegment sharedSegmentPath);
}
