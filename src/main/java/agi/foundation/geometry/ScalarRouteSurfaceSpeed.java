/*
 * Defines a scalar whose value is the horizontal speed along a propagated route over time. The
 * route is the only definitional state: equality, the definition hash and dependency enumeration
 * cover it, and setRoute throws once the object is frozen. getEvaluator checks that the group and
 * the route are non-null, then has the group build a private Evaluator from the route's start date
 * and segment list. That Evaluator gets speed as the first derivative of a segment's surface
 * motion, taken from the segment's profile geometry. Each further derivative of speed is one order
 * higher in the surface motion.
 */
package agi.foundation.geometry;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.PropagatedRoute;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Computes the surface speed along an entire Route.
 * <p>
 * Computes the horizontal speed of a route along a surface. To compute the speed including the vertical component, use {@link ScalarRouteTotalSpeed}.
 */
public class ScalarRouteSurfaceSpeed extends Scalar
{

    //////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a new instance of this class.
     */
    public ScalarRouteSurfaceSpeed()
    {
        // The license check runs before any field is set. The route constructor reaches it through
        // this(), but the cloning constructor does not call it.
        ComponentLibrary.getRouteDesign().validateLicense();

    }

    /**
     * Initializes a new instance of this class.
     *
     * @param route
     * The route along which the scalar is computed.
     */
    public ScalarRouteSurfaceSpeed(PropagatedRoute route)
    {
        // The license check runs through this() before the route is stored.
        this();

        m_propagatedRoute = route;
    }

    //////////////////////////////////////////////////////////////////////////

    // Private fields.
    private PropagatedRoute m_propagatedRoute;

    // Constructor for cloning.
    protected ScalarRouteSurfaceSpeed(@Nonnull ScalarRouteSurfaceSpeed copySource, @Nonnull CopyContext context)
    {
        super(copySource, context);

        // The copy context decides whether the clone shares the route or gets a mapped substitute.
        m_propagatedRoute = context.updateReference(copySource.m_propagatedRoute);

    }

    //////////////////////////////////////////////////////////////////////////

    public Object clone(CopyContext copyContext)
    {
        return new ScalarRouteSurfaceSpeed(this, copyContext);
    }

    protected final boolean checkForSameDefinition(Scalar obj)
    {
        ScalarRouteSurfaceSpeed scalarRouteSurfaceSpeed = obj instanceof ScalarRouteSurfaceSpeed ? (ScalarRouteSurfaceSpeed)obj : null;
        // The other object must be a ScalarRouteSurfaceSpeed whose route matches by definition,
        // and the typed overload must also agree.
        return scalarRouteSurfaceSpeed != null && areSameDefinition(scalarRouteSurfaceSpeed.m_propagatedRoute, this.m_propagatedRoute) && checkForSameDefinition(scalarRouteSurfaceSpeed);
    }

    protected boolean checkForSameDefinition(ScalarRouteSurfaceSpeed obj)
    {
        // This returns true only for the exact class, so a subclass must override it to compare
        // equal.
        return obj != null && obj.getClass() == ScalarRouteSurfaceSpeed.class;
    }

    /**
     * Hashes the same field that checkForSameDefinition compares.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        // Include everything done by the base computeCurrentDefinitionHashCode plus the members.
        return HashCode.combine(1000369203, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(this.m_propagatedRoute));
    }

    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);
        // Reports the route so that dependency enumeration reaches it.
        dependencyEnumerator.enumerate(this.m_propagatedRoute);
    }

    /**
     * Gets the route along which the scalar is computed.
     *
     */
    public final PropagatedRoute getRoute()
    {
        return this.m_propagatedRoute;
    }

    /**
     * Sets the route along which the scalar is computed.
     *
     */
    public final void setRoute(PropagatedRoute value)
    {
        // Throws when frozen, which keeps the route of a frozen definition fixed.
        throwIfFrozen();

        this.m_propagatedRoute = value;
    }

    public ScalarEvaluator getEvaluator(EvaluatorGroup group)
    {
        // A null group fails before the route is checked. A null route raises
        // PropertyInvalidException before any evaluator is built.
        if (group == null)
            throw new ArgumentNullException("group");

        // Validate inputs.
        PropertyInvalidException.validateNonNull(getRoute(), "Route");

        // The group receives a callback into createEvaluator instead of an evaluator it would have
        // to build itself.
        return (ScalarEvaluator)group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class})
        {
			public ScalarEvaluator invoke(EvaluatorGroup group)
            {
                return ScalarRouteSurfaceSpeed.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The route's start date and segments are read once, at evaluator creation.
        return new Evaluator(group, getRoute().getStart(), getRoute().getSegments());
    }

    //////////////////////////////////////////////////////////////////////////
    // Private Evaluator Class Definition

    private static final class Evaluator extends ScalarRouteEvaluator
    {

        //////////////////////////////////////////////////////////////////////////
        // Constructor / Finalizer

        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull JulianDate starttime, @Nonnull List<ParametricRouteSegment> segments)
        {
            super(evaluatorGroup, starttime, segments);
        }

        private Evaluator(@Nonnull Evaluator copySource, @Nonnull CopyContext copyContext)
        {
            super(copySource, copyContext);
        }
        //////////////////////////////////////////////////////////////////////////
        // Override

        public Object clone(CopyContext copyContext)
        {
            return new Evaluator(this, copyContext);
        }

        public double evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment)
        {
            // Order 1 is requested because speed is the first derivative of surface motion. The
            // value at order 0, the surface position, is not used.
            Motion1<Double> motion = segment.getProfileGeometry().getSurfaceMotion(time, 1);
            // If the geometry returns fewer derivatives than asked for, there is no first
            // derivative to return, so this fails with IllegalStateException.
            if(motion.getOrder() < 1)
            {
                throw new IllegalStateException(Localization.getScalarInsufficientDerivatives());
            }
            return motion.getFirstDerivative();
        }

        @Nonnull
        public Motion1<Double> evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment, int desiredOrder)
        {
            // Asks for one order more than desired, because derivative k of the speed is
            // derivative k+1 of the surface motion.
            Motion1<Double> motion = segment.getProfileGeometry().getSurfaceMotion(time, desiredOrder + 1);
            if(motion.getOrder() < 1)
            {
                throw new IllegalStateException(Localization.getScalarInsufficientDerivatives());
            }
            // The speed and its derivatives are the surface motion's derivatives shifted down by one order.
            int adjustedOrder = Math.min(motion.getOrder() - 1, desiredOrder);
            // Example: with desiredOrder 2, order 3 is requested. If order 3 comes back,
            // adjustedOrder is min(2, 2) = 2 and entries 0 to 2 hold motion.get(1) to get(3). If
            // only order 1 comes back, adjustedOrder is 0 and only the speed is returned.
            double[] derivatives = new double[adjustedOrder+1];
            for (int i = 0; i <= adjustedOrder; i++)
            {
                derivatives[i] = motion.get(i+1);
            }
            // The Motion1 holds adjustedOrder + 1 values, which can be fewer than desiredOrder +
            // 1.
            return new Motion1<Double>(ArrayConverter.convertArray(derivatives));
        }
    }
}
