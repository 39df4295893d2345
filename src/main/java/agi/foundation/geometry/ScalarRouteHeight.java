/*
 * Defines a scalar whose value is the height of a propagated route above a terrain surface over
 * time. The route and the TerrainProvider together make up the definition: equality, the
 * definition hash and dependency enumeration each cover both, and both setters throw once the
 * object is frozen. The no-argument constructor leaves both fields null, so both must be set
 * before getEvaluator, which rejects either one being null. createEvaluator gives a private
 * Evaluator the route's start date, its segment list and the surface. The Evaluator asks each
 * segment it is given for its height relative to that surface.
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
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Computes the height along an entire Route.
 * <p>
 * Computes the altitude of a route above a vertical reference surface, as a function of time.
 */
public class ScalarRouteHeight extends Scalar
{
    
   

    //////////////////////////////////////////////////////////////////////////

    /**
     * Initializes a new instance of this class.
     */
    public ScalarRouteHeight()
    {
        // The license check runs before any field is set. The two-argument constructor reaches it
        // through this(), but the cloning constructor does not call it.
        ComponentLibrary.getRouteDesign().validateLicense();
    }

    /**
     * Initializes a new instance of this class.
     * 
     * @param route
     * The route along which the scalar is computed.
     * @param heightReferenceSurface
     * The {@link TerrainProvider} relative to which height is computed.
     */
    public ScalarRouteHeight(PropagatedRoute route, TerrainProvider heightReferenceSurface)
    {
        // The license check happens first, so an unlicensed caller fails before the route and
        // surface are stored.
        this();

        m_propagatedRoute = route;
        // The surface is stored as given, and null is not rejected here. A null surface is
        // reported only when getEvaluator validates it.
        m_reference = heightReferenceSurface;

        
    }

    //////////////////////////////////////////////////////////////////////////

    // Private fields.
    private TerrainProvider m_reference;
    /**
     * Both fields start as null under the no-argument constructor.
     */
    private PropagatedRoute m_propagatedRoute;

    // Constructor for cloning.
    protected ScalarRouteHeight(@Nonnull ScalarRouteHeight copySource, @Nonnull CopyContext context)
    {
        super(copySource, context);

        m_propagatedRoute = context.updateReference(copySource.m_propagatedRoute);
        // Each reference is mapped through the copy context on its own, so a clone may share one
        // and get a substitute for the other.
        m_reference = context.updateReference(copySource.m_reference);

        
    }

    //////////////////////////////////////////////////////////////////////////

    public Object clone(CopyContext copyContext)
    {
        return new ScalarRouteHeight(this, copyContext);
    }

    protected final boolean checkForSameDefinition(Scalar obj)
    {
        ScalarRouteHeight scalarRouteHeight = obj instanceof ScalarRouteHeight ? (ScalarRouteHeight)obj : null;
        // The other object must be a ScalarRouteHeight, and both the route and the surface must
        // match by definition. The typed overload then has the final say.
        return scalarRouteHeight != null && areSameDefinition(scalarRouteHeight.m_propagatedRoute, this.m_propagatedRoute) && areSameDefinition(scalarRouteHeight.m_reference, this.m_reference) && checkForSameDefinition(scalarRouteHeight);
    }

    protected boolean checkForSameDefinition(ScalarRouteHeight obj)
    {
        // This returns true only for the exact class ScalarRouteHeight, so a subclass must
        // override it to compare equal.
        return obj != null && obj.getClass() == ScalarRouteHeight.class;
    }

    /**
     * Both fields are hashed here, in step with the two fields compared in checkForSameDefinition.
     */
    protected int computeCurrentDefinitionHashCode()
    {
        // Include everything done by the base computeCurrentDefinitionHashCode plus the members.
        return HashCode.combine(30654491, super.computeCurrentDefinitionHashCode(),
                DefinitionalObject.getDefinitionHashCode(this.m_propagatedRoute),
                DefinitionalObject.getDefinitionHashCode(this.m_reference));
    }

    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);
        dependencyEnumerator.enumerate(this.m_propagatedRoute);
        // Both the route and the surface are reported, so a change in either is visible to
        // dependency tracking.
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
        // Throws when frozen, which keeps the route of a frozen definition fixed.
        throwIfFrozen();

        this.m_propagatedRoute = value;
    }

    /**
     * Gets the {@link TerrainProvider} relative to which height is computed.
     * 
     */
    public final TerrainProvider getHeightReferenceSurface()
    {
        return this.m_reference;
    }

    /**
     * Sets the {@link TerrainProvider} relative to which height is computed.
     * 
     */
    public final void setHeightReferenceSurface(TerrainProvider value)
    {
        // Throws when frozen, so the height reference surface of a frozen definition cannot
        // change.
        throwIfFrozen();

        this.m_reference = value;
    }

    public ScalarEvaluator getEvaluator(EvaluatorGroup group)
    {
        if (group == null)
            throw new ArgumentNullException("group");

        // Validate inputs.
        PropertyInvalidException.validateNonNull(getRoute(), "Route");
        // The checks run in order: the group, then the route, then the surface. The first missing
        // input decides which exception is raised.
        PropertyInvalidException.validateNonNull(getHeightReferenceSurface(), "HeightReferenceSurface");

        // The group receives a callback that builds the evaluator on demand through
        // createEvaluator.
        return (ScalarEvaluator)group.createEvaluator(new EvaluatorGroup.Callback0<ScalarEvaluator>(this, "createEvaluator", new Class[]{EvaluatorGroup.class})
        {
			public ScalarEvaluator invoke(EvaluatorGroup group)
            {
                return ScalarRouteHeight.this.createEvaluator(group);
            }
        });
    }

    @Nonnull
    private ScalarEvaluator createEvaluator(@Nonnull EvaluatorGroup group)
    {
        // The start date, segments and surface are read once here. Setters called afterwards do
        // not affect this evaluator.
        return new Evaluator(group, getRoute().getStart(), getRoute().getSegments(), getHeightReferenceSurface());
    }

    //////////////////////////////////////////////////////////////////////////
    // Private Evaluator Class Definition

    private static final class Evaluator extends ScalarRouteEvaluator
    {
        
        //////////////////////////////////////////////////////////////////////////
        // Private Fields
        @Nonnull
        private TerrainProvider m_referenceSurface;
        //////////////////////////////////////////////////////////////////////////
        // Constructor / Finalizer

        public Evaluator(@Nonnull EvaluatorGroup evaluatorGroup, @Nonnull JulianDate starttime, @Nonnull List<ParametricRouteSegment> segments, @Nonnull TerrainProvider referenceSurface)
        {
            super(evaluatorGroup, starttime, segments);

            // Holds the surface that every height query in this evaluator is measured against.
            m_referenceSurface = referenceSurface;
            
        }

        private Evaluator(@Nonnull Evaluator copySource, @Nonnull CopyContext copyContext)
        {
            super(copySource, copyContext);

            // The surface is remapped through the copy context, like the inherited state copied by
            // the base constructor.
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
            // The plain height value comes from the segment relative to the stored surface.
            return segment.getHeight(time, m_referenceSurface);
        }

        @Nonnull
        public Motion1<Double> evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment, int desiredOrder)
        {
            // The segment computes the derivatives up to desiredOrder. The returned Motion1 may
            // hold fewer if the segment cannot supply them all.
            return segment.getHeight(time, desiredOrder, m_referenceSurface);
        }
    }
}
