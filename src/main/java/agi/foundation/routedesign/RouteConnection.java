package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;

import javax.annotation.Nonnull;

/**
 * The base class for wrapper classes that connect one {@link RouteSegment} to another.
 */
public abstract class RouteConnection extends RouteSegment {

    /**
     * Initializes a new instance.
     */
    protected RouteConnection() {
        // The default shape is the Earth's, from the central bodies in the current context.
        this(CentralBodiesFacet.getFromContext().getEarth().getShape());
    }

    /**
     * Initializes a new instance to a specified surface shape.
     * @param surfaceShape The surface shape to which this connection's surface will be matched.
     */
    protected RouteConnection(Ellipsoid surfaceShape) {
        // The license is checked before the shape is set. setSurfaceShape is final, so calling it
        // from the constructor cannot run a subclass override.
        ComponentLibrary.getRouteDesign().validateLicense();

        setSurfaceShape(surfaceShape);
    }

    /**
     * Initializes a new instance that is an exact copy of an existing instance.
     * @param source
     *          The existing instance to copy.
     * @param context
     *          The <see cref="CopyContext"/> that tracks the copy operation and manages instance remapping.
     */
    protected RouteConnection(
            @Nonnull
            RouteConnection source,
            @Nonnull
            CopyContext context
    ) {
        super(source, context);

        m_surfaceShape = context.<Ellipsoid>updateReference(source.m_surfaceShape);
    }

    /**
     * Determines whether this instance and the specified object, which must also be a {@link RouteSegment}, have the same definition.
     * For DefinitionalObject-derived classes, this is a deeper check than simply testing for reference equality.
     * This method compares the surface shapes and then defers to {@link #checkForSameDefinition(RouteConnection)}.
     * @param other The other RouteSegment.
     * @return true if the definition of the current object is the same as the specified object; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(RouteSegment other) {

        RouteConnection connection = other instanceof RouteConnection ? (RouteConnection)other : null;
        // The surface shapes are compared before the subclass check, so the subclass sees only
        // connections whose shapes already match.
        return connection != null
            && areSameDefinition(m_surfaceShape, connection.m_surfaceShape)
            && checkForSameDefinition(connection);
    }

    /**
     * Allows derived types to check for definitional equality. This method only needs to consider the members
     * introduced by the derived type, as the base class <see cref="RouteConnection"/> will compare its own members
     * before invoking this method.
     * @param other
     *         The connection to test for equality. This instance will always be of the exact same type as this object.
     * @return true if this instance has the same definition as {@code other}; otherwise, false.
     */
    protected abstract boolean checkForSameDefinition(RouteConnection other);

    /**
     * Computes the definition hash code, using the hash code from a base class if possible.
     * The simplest implementation is to combine a unique ID for your type with the value
     * returned from super.computeCurrentDefinitionHashCode(). If overriding this
     * method, make sure your hash code always matches the semantics of checkForSameDefinition.
     * @return The object's definition hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(
            1553799454,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_surfaceShape));
    }

    /**
     * Creates a {@link ConfigurableConnection} from this wrapper class.
     * This {@link ConfigurableConnection} retains a reference to all the
     * wrapper classes with which it was constructed.
     * Implementers should not initialize the result object's sequence.
     * @param previousSegment The {@link ConfigurableSurfaceProcedure} that preceeds this connection.
     * @param nextSegment The {@link ConfigurableSurfaceProcedure} that follows this connection.
     * @param previousRouteSegment The {@link RouteProcedure} that preceeds this connection.
     * @param nextRouteSegment The {@link RouteProcedure} that follows this connection.
     * @returns A new {@link ConfigurableConnection} that is initialized from the parameters of this instance
     * and which retains a references to the four arguments.
     */
    public abstract ConfigurableConnection createConnection(
        ConfigurableSurfaceProcedure previousSegment,
        ConfigurableSurfaceProcedure nextSegment,
        RouteProcedure previousRouteSegment,
        RouteProcedure nextRouteSegment);

    /**
     * Gets the surface shape to which this connection wrapper will be matched.
     */
    public final Ellipsoid getSurfaceShape() {

        return m_surfaceShape;
    }

    /**
     * Sets the surface shape to which this connection wrapper will be matched.
     */
    public final void setSurfaceShape(Ellipsoid value) {

        // A frozen connection throws here instead of changing its shape.
        throwIfFrozen();

        m_surfaceShape = value;
    }

    /**
     * The shape of the ellipsoid.
     */
    private Ellipsoid m_surfaceShape;
}
