/*
 * Defines a scalar whose value is the heading along one propagated route. The route is the
 * object's only definitional state. Equality, the definition hash and dependency enumeration all
 * cover it, and setRoute throws once the object is frozen. getEvaluator checks that the group and
 * the route are non-null, then gives the group a callback into createEvaluator. That method copies
 * the route's start date and segment list into a private Evaluator. For a Duration and a segment,
 * the Evaluator returns that segment's heading, either as a plain value or as a Motion1 up to a
 * requested order.
 */
package agi.foundation.geometry;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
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
 * Computes the heading along an entire Route.
 */
public class ScalarRouteHeading extends Scalar
{
    /**
     * Initializes a new instance of this class.
     */
    public ScalarRouteHeading()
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
    public ScalarRouteHeading(PropagatedRoute route)
    {
        // Runs the license check in the no-argument constructor before the route is stored.
        this();

        m_propagatedRoute = route;
    }

    //////////////////////////////////////////////////////////////////////////

    // Private fields.
    private PropagatedRoute m_propagatedRoute;

    // Constructor for cloning.
    protected ScalarRouteHeading(@Nonnull ScalarRouteHeading copySource, @Nonnull CopyContext context)
    {
        super(copySource, context);

        // The copy context decides whether the clone keeps the same route instance or a substitute
        // it has already mapped.
        m_propagatedRoute = context.updateReference(copySource.m_propagatedRoute);
    }

    //////////////////////////////////////////////////////////////////////////

    public Object clone(CopyContext copyContext)
    {
        return new ScalarRouteHeading(this, copyContext);
    }

    /**
     * Two objects have the same definition only when the other object is a ScalarRouteHeading, the
     * routes match by definition, and the typed overload also agrees.
     */
    protected final boolean checkForSameDefinition(Scalar obj)
    {
        ScalarRouteHeading scalarRouteHeading = obj instanceof ScalarRouteHeading ? (ScalarRouteHeading)obj : null;
        return scalarRouteHeading != null && areSameDefinition(scalarRouteHeading.m_propagatedRoute, this.m_propagatedRoute) && checkForSameDefinition(scalarRouteHeading);
    }

    protected boolean checkForSameDefinition(ScalarRouteHeading obj)
    {
        // This returns true only when the runtime class is exactly ScalarRouteHeading. A subclass
        // that wants to compare equal must override this overload and add its own checks.
        return obj != null && obj.getClass() == ScalarRouteHeading.class;
    }

    /**
     * Any field compared in checkForSameDefinition should also be hashed here, so that equal
     * definitions give equal hashes.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        // Include everything done by the base computeCurrentDefinitionHashCode plus the members.
        return HashCode.combine(834538565, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(this.m_propagatedRoute));
    }

    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);
        // Reports the route so that dependency enumeration reaches it and everything it depends
        // on.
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
        // Throws if this object is frozen, so a frozen definition keeps its route.
        throwIfFrozen();
    
        this.m_propagatedRoute = value;
    }

    /**
     * A null group fails with ArgumentNullException. A null route fails with
     * PropertyInvalidException before the group is asked for anything.
     */
    public ScalarEvaluator getEvaluator(EvaluatorGroup group)
    {
        if (group == null)
            throw new ArgumentNullException("group");

        // Validate inputs.
        PropertyInvalidException.validateNonNull(getRoute(), "Route");

        // The group receives a callback rather than a finished evaluator. The callback names this
        // object and the createEvaluator method with its EvaluatorGroup parameter type.
        return (ScalarEvaluator)group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class})
        {
			public ScalarEvaluator invoke(EvaluatorGroup group)
            {
                return ScalarRouteHeading.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // Only the route's start date and segment list are read, at creation time. A later
        // setRoute does not change an evaluator that has already been made.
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

        /**
         * Delegates the plain value to the segment. The segment is passed in, not chosen here.
         */
        public double evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment)
        {
            return segment.getHeading(time);
        }

        @Nonnull
        public Motion1<Double> evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment, int desiredOrder)
        {
            // The requested order is passed straight to the segment. The segment's Motion1 may
            // hold fewer derivatives than asked for.
            return segment.getHeading(time, desiredOrder);
        }
    }
}
