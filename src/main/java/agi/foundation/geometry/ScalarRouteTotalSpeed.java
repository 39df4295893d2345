/*
 * Defines a scalar whose value is the total speed along a propagated route. That speed is the
 * square root of the squared rate of change of height plus the squared surface speed. The route
 * and the TerrainProvider are the definition: equality, the definition hash and dependency
 * enumeration cover both, and both setters throw once the object is frozen. The no-argument
 * constructor defaults the surface to an EllipsoidTerrainProvider, while the route stays null
 * until setRoute is called. The private Evaluator asks each segment for its height motion and its
 * surface motion, both to one order above the one wanted. It combines their first derivatives into
 * the speed and, where possible, the first derivative of that speed.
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
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Computes the total speed along an entire Route.
 * <p>
 * Computes the total speed of a route along a surface and in the vertical direction.
 * The result is the length of the vector sum of the surface speed and the rate of change of height.
 */
public class ScalarRouteTotalSpeed extends Scalar
{
    //////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a new instance of this class.
     */
    public ScalarRouteTotalSpeed()
    {
        // The license check runs before any field is set. The cloning constructor does not call
        // it.
        ComponentLibrary.getRouteDesign().validateLicense();

        // The default surface means only the route has to be set before getEvaluator succeeds.
        m_reference = new EllipsoidTerrainProvider();
    }

    /**
     * Initializes a new instance of this class.
     * 
     * @param route
     * The route along which the scalar is computed.
     * @param heightReferenceSurface
     * The {@link TerrainProvider} relative to which height is computed.
     */
    public ScalarRouteTotalSpeed(PropagatedRoute route, TerrainProvider heightReferenceSurface)
    {
        // This constructor does its own license check instead of calling this(). It therefore does
        // not get the ellipsoid default, and a null surface passed here stays null.
        ComponentLibrary.getRouteDesign().validateLicense();

        m_propagatedRoute = route;
        m_reference = heightReferenceSurface;

        
    }

    //////////////////////////////////////////////////////////////////////////

    // Private fields.
    private TerrainProvider m_reference;
    /**
     * The route is null until it is set under the no-argument constructor.
     */
    private PropagatedRoute m_propagatedRoute;

    // Constructor for cloning.
    protected ScalarRouteTotalSpeed(@Nonnull ScalarRouteTotalSpeed copySource, @Nonnull CopyContext context)
    {
        super(copySource, context);

        m_propagatedRoute = context.updateReference(copySource.m_propagatedRoute);
        // Each reference is mapped through the copy context on its own.
        m_reference = context.updateReference(copySource.m_reference);

        
    }

    //////////////////////////////////////////////////////////////////////////

    public Object clone(CopyContext copyContext)
    {
        return new ScalarRouteTotalSpeed(this, copyContext);
    }

    protected final boolean checkForSameDefinition(Scalar obj)
    {
        ScalarRouteTotalSpeed scalarRouteTotalSpeed = obj instanceof ScalarRouteTotalSpeed ? (ScalarRouteTotalSpeed)obj : null;
        // The other object must be a ScalarRouteTotalSpeed with both the route and the surface
        // matching by definition, and the typed overload must also agree.
        return scalarRouteTotalSpeed != null && areSameDefinition(scalarRouteTotalSpeed.m_propagatedRoute, this.m_propagatedRoute) && areSameDefinition(scalarRouteTotalSpeed.m_reference, this.m_reference) && checkForSameDefinition(scalarRouteTotalSpeed);
    }

    protected boolean checkForSameDefinition(ScalarRouteTotalSpeed obj)
    {
        // This returns true only for the exact class, so a subclass must override it to compare
        // equal.
        return obj != null && obj.getClass() == ScalarRouteTotalSpeed.class;
    }

    /**
     * Hashes both fields that checkForSameDefinition compares, keeping equal definitions on equal
     * hashes.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        // Include everything done by the base computeCurrentDefinitionHashCode plus the members.
        return HashCode.combine(1868185213, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(this.m_propagatedRoute),
                DefinitionalObject.getDefinitionHashCode(this.m_reference));
    }

    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);
        dependencyEnumerator.enumerate(this.m_propagatedRoute);
        // Reports both the route and the surface for dependency enumeration.
        dependencyEnumerator.enumerate(this.m_reference);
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
        // Throws when frozen, which keeps the route fixed.
        throwIfFrozen();

        this.m_propagatedRoute = value;
    }

    /**
     * Gets the {@link TerrainProvider} from which height is computed.
     * 
     */
    public final TerrainProvider getHeightReferenceSurface()
    {
        return this.m_reference;
    }

    /**
     * Sets the {@link TerrainProvider} from which height is computed.
     * 
     */
    public final void setHeightReferenceSurface(TerrainProvider value)
    {
        // Throws when frozen. Setting null here is allowed, but getEvaluator will then reject it.
        throwIfFrozen();

        this.m_reference = value;
    }

    public ScalarEvaluator getEvaluator(EvaluatorGroup group)
    {
        if (group == null)
            throw new ArgumentNullException("group");

        // Validate inputs.
        PropertyInvalidException.validateNonNull(getRoute(), "Route");
        // The surface check runs after the route check, so a null route is reported first.
        PropertyInvalidException.validateNonNull(getHeightReferenceSurface(), "HeightReferenceSurface");

        // The group receives a callback into createEvaluator rather than a built evaluator.
        return (ScalarEvaluator)group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class})
        {
			public ScalarEvaluator invoke(EvaluatorGroup group)
            {
                return ScalarRouteTotalSpeed.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The start date, segments and surface are read once, at evaluator creation.
        return new Evaluator(group, getRoute().getStart(), getRoute().getSegments(), getHeightReferenceSurface());
    }

    //////////////////////////////////////////////////////////////////////////
    // Private Evaluator Class Definition

    private static final class Evaluator extends ScalarRouteEvaluator
    {
        //////////////////////////////////////////////////////////////////////////
        // Private Fields
        private TerrainProvider m_referenceSurface;

        //////////////////////////////////////////////////////////////////////////
        // Constructor / Finalizer

        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull JulianDate starttime, @Nonnull List<ParametricRouteSegment> segments, @Nonnull TerrainProvider heightReferenceSurface)
        {
            super(evaluatorGroup, starttime, segments);

            // Holds the surface against which every height derivative in this evaluator is taken.
            m_referenceSurface = heightReferenceSurface;
            
        }

        private Evaluator(@Nonnull Evaluator copySource, @Nonnull CopyContext copyContext)
        {
            super(copySource, copyContext);

            // The surface is remapped through the copy context alongside the inherited state.
            m_referenceSurface = copyContext.updateReference(copySource.m_referenceSurface);
            
        }
        //////////////////////////////////////////////////////////////////////////
        // Override

        public Object clone(CopyContext copyContext)
        {
            return new Evaluator(this, copyContext);
        }

        public double evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment)
        {
            // Only the first derivatives are needed for the plain speed, so order 1 is requested
            // from both motions.
            Motion1<Double> upwardmotion = segment.getHeight(time, 1, m_referenceSurface);
            Motion1<Double> surfacemotion = segment.getProfileGeometry().getSurfaceMotion(time, 1);
            // If either motion comes back with no first derivative, the speed cannot be formed and
            // this fails with IllegalStateException.
            if(upwardmotion.getOrder() < 1 || surfacemotion.getOrder() < 1)
            {
                throw new IllegalStateException(Localization.getScalarInsufficientDerivatives());
            }
            double upward = upwardmotion.getFirstDerivative();
            double surface = surfacemotion.getFirstDerivative();
            // Example: a vertical rate of 3 and a surface speed of 4 give sqrt(9 + 16) = 5.
            return Math.sqrt(upward* upward + surface * surface);
        }

        @Nonnull
        public Motion1<Double> evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment, int desiredOrder)
        {
            // Asks for one order more than desired from each motion, because speed derivatives
            // come from one order higher.
            Motion1<Double> upwardmotion = segment.getHeight(time, desiredOrder + 1, m_referenceSurface);
            Motion1<Double> surfacemotion = segment.getProfileGeometry().getSurfaceMotion(time, desiredOrder + 1);
            if(upwardmotion.getOrder() < 1 || surfacemotion.getOrder() < 1)
            {
                throw new IllegalStateException(Localization.getScalarInsufficientDerivatives());
            }
            int adjustedHeightOrder = Math.min(upwardmotion.getOrder() - 1, desiredOrder);
            // The cap of 1 applies for any desiredOrder, because only the speed's first derivative
            // is computed below.
            int adjustedOrder = Math.min(Math.min(surfacemotion.getOrder() - 1, adjustedHeightOrder), 1);
            double upwardfirstderivative = upwardmotion.getFirstDerivative();
            double surfacefirstderivative = surfacemotion.getFirstDerivative();
            double[] derivatives = new double[adjustedOrder+1];
            // Entry 0 is the speed itself, computed the same way as in the single-value method.
            derivatives[0] = Math.sqrt(upwardfirstderivative * upwardfirstderivative + surfacefirstderivative * surfacefirstderivative);
            // Rate of change of the speed magnitude, skipped when the speed is effectively zero.
            if(adjustedOrder > 0 && Math.abs(derivatives[0]) > 0.00000000000001)
            {
                // This is the derivative of the square root of h'^2 + s'^2, which is (h'h'' +
                // s's'') / speed. Example: h' = 3, s' = 4, h'' = 1 and s'' = 2 give (3 + 8) / 5 =
                // 2.2. When the speed is at or below the threshold, entry 1 keeps Java's array
                // default of 0.0.
                derivatives[1] = (upwardfirstderivative * upwardmotion.getSecondDerivative() + surfacefirstderivative * surfacemotion.getSecondDerivative()) / derivatives[0];
            }
            // The result holds one value when adjustedOrder is 0, and two when both motions
            // supplied a second derivative and desiredOrder is at least 1.
            return new Motion1<Double>(ArrayConverter.convertArray(derivatives));
        }
    }
}
