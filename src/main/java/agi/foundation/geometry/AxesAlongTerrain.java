package agi.foundation.geometry;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.PropertyInvalidException;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.coordinates.AxisIndicator;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/// <summary>
/// Right-handed orthonormal axes aligned along velocity and constrained to the surface of a <see cref="TerrainProvider" />.  The axes are oriented by aligning the
/// first axis along the velocity vector and constraining to the surface of the terrain.
/// The primary axis of the axes points along the velocity vector, if available.  When the velocity is not available or has zero magnitude
/// (for example, when holding station relative to the surface), the primary axis is set to the cross product of the local
/// up and east directions.
/// </summary>
public class AxesAlongTerrain extends Axes
{

	// definition
	private TerrainProvider m_terrain;
	private Point m_point;

	/**
	   Initializes an empty AxesAlongTerrain component.
	 */
	public AxesAlongTerrain()
	{
		// Every public construction path runs the license check, because the parameterized
		// constructor chains here.
		ComponentLibrary.getRouteDesign().validateLicense();
	}

	/**
	 Initializes a parameterized AxesAlongTerrain component.

	 @param position The {@link Point} that the axes follow.
	 @param terrain The {@link TerrainProvider} that the axes are constrained to.
	 */
	public AxesAlongTerrain( @SuppressWarnings("hiding") Point position, @SuppressWarnings("hiding") TerrainProvider terrain )
	{
		// Chaining here runs the license check before the point and terrain are stored.
		this();

		m_point = position;
		m_terrain = terrain;
	}


	/** 
	 Initializes a new AxesAlongTerrain instance as a copy of an existing AxesAlongTerrain instance.
	  
	 @param axes The AxesAlongTerrain instance to copy.
	 @param context Provides information about the context in which the copy is being made.
	*/
 	protected AxesAlongTerrain( @Nonnull AxesAlongTerrain axes, @Nonnull CopyContext context )
	{
 		super(axes, context );

		// Definition.
		m_point = context.<Point>updateReference(axes.m_point);
		m_terrain = context.<TerrainProvider>updateReference(axes.m_terrain);
	}

 	/**
 	 Call this method to create a copy of this instance.
 	 */
 	@Override
	public Object clone( agi.foundation.infrastructure.CopyContext copyContext )
	{
		return new AxesAlongTerrain( this, copyContext );
	}

	/// <summary>
	/// Determine whether another axes has the same definition as this one.
	/// </summary>
	/// <param name="axes">The other axes.</param>
	/// <returns>true if the axes are defined the same; otherwise, false.</returns>
	@Override
	protected final boolean checkForSameDefinition( Axes axes )
	{
	    AxesAlongTerrain other = axes instanceof AxesAlongTerrain ? (AxesAlongTerrain) axes : null;
	    // Two axes match only when point and terrain definitions match and the exact-class test
	    // below passes.
	    return other != null &&
	    		areSameDefinition(m_point, other.m_point) && 
	    		areSameDefinition(m_terrain, other.m_terrain) && 
	    		checkForSameDefinition(other);
	}
	/// <summary>
	/// Determine whether this axes has the same definition as another axes.
	/// </summary>
	/// <param name="axes">The other axes.</param>
	/// <returns>true if the axes are defined the same; otherwise, false.</returns>	
	
	
	protected boolean checkForSameDefinition( AxesAlongTerrain axesAlongPoint )
	{
	    // The exact class is required, so a subclass instance never matches unless the subclass
	    // overrides this overload.
	    return ( axesAlongPoint != null && axesAlongPoint.getClass() == AxesAlongTerrain.class );
	}



	
	/**
	 Compute the definition hash code from the current property values.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The hash covers the same point and terrain fields that the definition comparison uses,
		// keeping the two consistent.
		return HashCode.combine(
			-498445000,
			super.computeCurrentDefinitionHashCode(),
			DefinitionalObject.getDefinitionHashCode(m_point),
			DefinitionalObject.getDefinitionHashCode(m_terrain));
	}

	/// <summary>
	/// Enumerates the dependencies of this object.
	/// </summary>
	/// <param name="enumerator">The dependency enumerator.</param>
	@Override
	public void enumerateDependencies( DependencyEnumerator enumerator )
	{
		super.enumerateDependencies( enumerator );

	    enumerator.enumerate( m_point );
	    enumerator.enumerate( m_terrain );
	}

	private static final class Evaluator extends AxesEvaluator {

		
		public Evaluator( 
				@Nonnull EvaluatorGroup group,
				@Nonnull PointEvaluator pointEvaluator, 
				@Nonnull TerrainProvider terrain )
		{
			super( group );

			// Every query on this evaluator delegates to the point evaluator, so a null one is
			// rejected at construction.
			if ( pointEvaluator == null )
			{
				throw new ArgumentNullException( "pointEvaluator" );
			}

			m_pointEvaluator = pointEvaluator;
			
			m_terrainProvider = terrain;
		}

		

		private Evaluator( 
							@Nonnull Evaluator evaluator, 
							@Nonnull CopyContext copyContext )
		{
			super( evaluator, copyContext );

			m_terrainProvider = copyContext.<TerrainProvider>updateReference(evaluator.m_terrainProvider);
			// The point evaluator reference is copied first and then remapped through the same
			// path the group uses for later updates.
			m_pointEvaluator = evaluator.m_pointEvaluator;
	
			updateEvaluatorReferences(copyContext);
		}
		
		@Override
		public void updateEvaluatorReferences(CopyContext copyContext) {
			m_pointEvaluator = copyContext.<PointEvaluator>updateReference(m_pointEvaluator);
		}

		@Override
		public Object clone( CopyContext copyContext )
		{
			return new Evaluator( this, copyContext );
		}

		@Override
		protected void dispose( boolean disposing )
		{
			// The point evaluator is closed only once, and only on an explicit dispose.
			if ( !m_isDisposed && disposing )
			{
				m_isDisposed = true;
				m_pointEvaluator.close();
			}
		}
	

		@Override
		public TimeIntervalCollection getAvailabilityIntervals(
				TimeIntervalCollection intervals )
		{
			// The orientation depends only on the point's motion and the fixed terrain, so
			// availability follows the point.
			return m_pointEvaluator.getAvailabilityIntervals(intervals);
		}

		@Override
		public boolean isAvailable(@Nonnull JulianDate time) {
			return m_pointEvaluator.isAvailable(time);
		}

		@Override
		public boolean getIsTimeVarying() {
			return m_pointEvaluator.getIsTimeVarying();
		}

		@Override
		public boolean getIsThreadSafe() {
			// Thread safety also follows the point evaluator, since this evaluator keeps no
			// mutable state of its own.
			return m_pointEvaluator.getIsThreadSafe();
		}

		@Override
		@Nonnull
		public UnitQuaternion evaluate(@Nonnull JulianDate time) {
			// First order is requested to get velocity, but the motion may carry fewer
			// derivatives, so its order is checked below.
			Motion1<Cartesian> position_motion = m_pointEvaluator.evaluate(time, 1);
			Cartesian position = position_motion.getValue();
			Ellipsoid shape = m_terrainProvider.getShape();
			Cartographic cartographic = shape.cartesianToCartographic(position);
			// The terrain normal is looked up by the longitude and latitude of the position on the
			// terrain's ellipsoid.
			UnitCartesian normal = m_terrainProvider.getNormal(cartographic.getLongitude(), cartographic.getLatitude());
			Cartesian v = Cartesian.getZero();
			if (position_motion.getOrder() > 0) {
				v = position_motion.getFirstDerivative();
			}
			// With zero velocity, Z cross up gives local east and up cross east gives local north
			// on the ellipsoid. The ellipsoid normal is used here, not the terrain normal.
			if (v.getHasZeroMagnitude()) {
				// Without a usable velocity, use the cross product of the
				// surface normal (up) and the local east direction as the primary axis.
				UnitCartesian surfaceNormal = shape.surfaceNormalMotion(position);
				UnitCartesian eastV = UnitCartesian.getUnitZ().cross(Cartesian.toCartesian(surfaceNormal)).normalize();
				v = Cartesian.toCartesian(surfaceNormal.cross(Cartesian.toCartesian(eastV)).normalize());
			}
			// The first axis follows v. The third axis is constrained toward the negated terrain
			// normal, so it points into the terrain.
			return AxesAlignedConstrained.computeTransformation(v, AxisIndicator.FIRST, 
				Cartesian.toCartesian(UnitCartesian.negate(normal)), AxisIndicator.THIRD);
		}
		
		@Override
		@Nonnull
		public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate time, int derivativeOrder) {
			// The derivative order is ignored, and only the orientation is returned, without
			// rotation rates.
			return new Motion2<UnitQuaternion, Cartesian>(evaluate(time));
		}

		@Override
		public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
			// The axes are expressed in the terrain's shape-fixed axes at all times, the same
			// frame the point is observed in.
			return createConstantDefinedIn( m_terrainProvider.getShapeFixedFrame().<Axes>getAxes());
		}

		private boolean m_isDisposed;
		
		@Nonnull
		private PointEvaluator m_pointEvaluator;
		@Nonnull
		private TerrainProvider m_terrainProvider;
	}		

	@Override
	public AxesEvaluator getEvaluator(EvaluatorGroup group) {
		if (group == null) {
			throw new ArgumentNullException("group");
		}
	    // Terrain and position are checked here, so a missing property fails when the evaluator is
	    // requested rather than later.
	    PropertyInvalidException.validateNonNull(getTerrain(), "Terrain");
	    PropertyInvalidException.validateNonNull(getPosition(), "Position");

		return group.createEvaluator( 
				new EvaluatorGroup.Callback0<AxesEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {
			@Override
			public AxesEvaluator invoke(EvaluatorGroup group) {
				return createEvaluator( group );
			}
		});	
	}

	@Nonnull
	private AxesEvaluator createEvaluator(
    		@Nonnull EvaluatorGroup group) 
	{
		// Observing the point in the terrain's fixed frame makes its position and velocity match
		// the ellipsoid and normal lookups.
		PointEvaluator pointEvaluator =
				GeometryTransformer.observePoint(getPosition(), getTerrain().getShapeFixedFrame(), group);		
		return new Evaluator(group, pointEvaluator, getTerrain());
	}
	

	public final TerrainProvider getTerrain() {
		return m_terrain;
	}

	public final void setTerrain(TerrainProvider value) {
		// Once frozen, the definition cannot change, which keeps definition hashes and evaluators
		// consistent.
		throwIfFrozen();
		
		m_terrain = value;
	}
	

	public final Point getPosition() {
		return m_point;
	}
	public final void setPosition(Point value)
	{
		// Once frozen, the definition cannot change, which keeps definition hashes and evaluators
		// consistent.
		throwIfFrozen();	
		
		m_point = value;
	}
}
