package agi.foundation.routedesign.internal;

import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.internal.MathUtilities;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.routedesign.advanced.SurfaceSegment;

import javax.annotation.Nonnull;

/**
 * <b>A <see cref="agi.foundation.routedesign.advanced.SurfaceSegment"/> of constant torsion.</b>
 *
 */
@Deprecated
@Internal
public final class ConstantTorsionSurfaceSegment extends SurfaceSegment
{
	/**
	 * Initializes a new instance of the <see cref="agi.foundation.routedesign.internal.ConstantTorsionSurfaceSegment"/> class.
	 *
	 * @param baseShape The <see cref="agi.foundation.geometry.shapes.Ellipsoid">base shape</see> of the reference ellipsoid on which the <see cref="agi.foundation.routedesign.advanced.Curve">curve</see> of the <see cref="agi.foundation.routedesign.advanced.SurfaceSegment">segment</see> lies.
	 * @param start The <see cref="agi.foundation.coordinates.Cartographic">coordinates</see> of the start point of the segment.
	 * @param torsionRate The amount by which the heading evolves as the segment is traversed (also known as the torsion of the path). This is a constant for a ConstantTorsionSurfaceSegment.
	 * @param startHeading The heading at the start point of the segment.
	 * @param totalGeometricTerm The distance in meters along the surface of the ellipsoid over which the <see cref="agi.foundation.routedesign.advanced.SurfaceSegment">segment</see> is defined.
	 */    
	public ConstantTorsionSurfaceSegment(Ellipsoid baseShape,
			                             @Nonnull Cartographic start,
			                             double torsionRate,
			                             double startHeading,
			                             double totalGeometricTerm)
    {
        super(baseShape, totalGeometricTerm);        
        
        m_startPoint = start;
    	m_alpha0 = startHeading;
        m_torsion = torsionRate;
        
        // For a = 2, b = 1: flattening 0.5, axis ratio 0.5, eccentricity sqrt(0.75), about 0.866. A sphere
        // (a == b) gives 0.
        double a = baseShape.getSemimajorAxisLength();
        double b = baseShape.getSemiminorAxisLength();
        double flattening = (a-b)/a;
        double axisRatio = (1.0 - flattening);
		m_eccentricity = Math.sqrt(1.0 - axisRatio*axisRatio);
    }
    
    /**
     * Explicitly defines the copy constructor.
     * 
     * @param source       The instance to be copied.
     * @param copyContext  The copy context.
     */
    private ConstantTorsionSurfaceSegment(@Nonnull final ConstantTorsionSurfaceSegment source, @Nonnull final CopyContext copyContext)
    {
        // The base state is copied first, then the four fields that define the curve.
        super(source, copyContext);

        m_startPoint = source.m_startPoint;
    	m_alpha0 = source.m_alpha0;
        m_torsion = source.m_torsion;
        m_eccentricity = source.m_eccentricity;
    }
    

    
    /**
     * Creates a copy of this object.
     *    
     * @return A copy of this object.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new ConstantTorsionSurfaceSegment(this, context);
    }

    /**
    Compares two instances of this type for equality.
    */
    @Override
    protected final boolean checkForSameDefinition(@Nonnull final agi.foundation.routedesign.advanced.SurfaceSegment other)
    {
        // Any other SurfaceSegment subtype, or null, is never the same definition.
        final ConstantTorsionSurfaceSegment that = (ConstantTorsionSurfaceSegment)((other instanceof ConstantTorsionSurfaceSegment) ? other : null);

        if (that == null)
        {
            return false;
        }

        // Compare immutable properties.
        if (!areSameDefinition(m_alpha0, that.m_alpha0))
        {
            return false;
        }

        if (!areSameDefinition(m_eccentricity, that.m_eccentricity))
        {
            return false;
        }

        if (!DefinitionalObject.areSameDefinition(m_startPoint, that.m_startPoint))
        {
            return false;
        }

        if (!areSameDefinition(m_torsion, that.m_torsion))
        {
            return false;
        }

        return true;
    }

    /**
    Computes the hash code for this instance.
    */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same four fields that checkForSameDefinition compares, so equal definitions
        // hash equally.
        return HashCode.combine(0x10C7F,
                                super.computeCurrentDefinitionHashCode(),
                                getDefinitionHashCode(m_alpha0),
                                getDefinitionHashCode(m_eccentricity),
                                DefinitionalObject.getDefinitionHashCode(m_startPoint),
                                getDefinitionHashCode(m_torsion));
    }    
    
    @Override
    public double getHeading(double segmentGeometricTerm)
    {
    	// Heading is linear in distance. Torsion 0.001 rad/m after 500 m from heading 0.2 gives
    	// 0.7.
    	return m_torsion*segmentGeometricTerm + m_alpha0;
    }

	/**
	 * Returns the <see cref="agi.foundation.Motion1">heading</see> along the segment at the specified
     * motion <paramref name="order"/>.  It assumes that the heading defined on the segment linear
     * with arc length.  So if the segment's arc length varies with time, it should take that into
     * account.
     * 
     * 
     * @param segmentGeometricTerms The <see cref="agi.foundation.Motion1">geometricTerms along the segment</see> for which to evaluate the heading and its derivatives up to order 2.
     * @param order The maximum order of heading derivatives to calculate: 0 for heading only,
     *        1 for heading and first derivative (turn rate), 2 for heading and both
     *        derivatives (turn rate and turn acceleration).
     * @return The <see cref="agi.foundation.Motion1">heading</see> along the segment at the
     *         specified <paramref name="order"/>.
	 */
	@Override
	@Nonnull
	public Motion1<Double> getHeading(@Nonnull Motion1<Double> segmentGeometricTerms, int order)
	{
		// The order is capped by the input's own order and by 2, so no derivative the input lacks
		// is ever read.
		int headingOrder = Math.min(Math.min(segmentGeometricTerms.getOrder(), order), 2);
		double[] coefficient = new double[headingOrder+1];
		coefficient[0] = getHeading(segmentGeometricTerms.getValue());
		if(coefficient.length > 1)
		{
			// Heading is linear in distance, so each time derivative is the torsion times the
			// matching distance derivative, with no cross term.
			coefficient[1] = m_torsion*segmentGeometricTerms.getFirstDerivative();
			if(coefficient.length > 2)
			{
				coefficient[2] = m_torsion*segmentGeometricTerms.getSecondDerivative();
			}
		}
		return new Motion1<Double>(ArrayConverter.convertArray(coefficient));
	}
    
	/**
	 * Traverses the surface at the specified arc length along the segment, from the start point, and returns the resulting <see cref="agi.foundation.coordinates.Cartographic">surface position</see>.
	 *
	 * @param travelDistance The distance in meters along the surface traveled from the start of the segment.
	 * @return The resulting <see cref="agi.foundation.coordinates.Cartographic">surface position</see> after the surface is traveled.
	 */
	@Override
	@Nonnull
	public Cartographic traverseSurface(double travelDistance)
	{
		// Counts the full heading turns completed. Torsion 0.001 rad/m over 10000 m gives 10 rad /
		// 2π ≈ 1.59, truncated to 1. A negative product truncates to 0 or below and takes the
		// direct path.
		int numPeriod = (int) (m_torsion*travelDistance/ (2*Math.PI));
		//compute intermediate latitudes to improve accuracy of long term integration without subdividing the line in to multiple segments.  
		if(numPeriod > 0)
		{
			double alpha0 = m_alpha0;
			// Distance covered by those full turns. One turn at torsion 0.001 is 2π/0.001 ≈ 6283
			// m.
			double distAtStart = (numPeriod*Math.PI*2)/Math.abs(m_torsion); 
			double latTravelled = computeLatitude(distAtStart, 0.0, m_alpha0, m_startPoint.getLatitude());
			// After whole turns the heading is back at m_alpha0 modulo 2π, so the latitude
			// continues from the last full turn with the same start heading.
			double lat = computeLatitude(travelDistance, distAtStart, alpha0, latTravelled);
	    	// Longitude has no closed form and is integrated over the whole distance regardless of
	    	// the turn count.
	    	double lon = computeLongitude(travelDistance);
	    	return new Cartographic(lon, lat, 0.0);
		}
		
		double lat = computeLatitude(travelDistance, 0.0, m_alpha0, m_startPoint.getLatitude());
    	double lon = computeLongitude(travelDistance);
		return new Cartographic(lon, lat, 0.0);
	}		
    
    @Override
    public double[] getTransitionPoints()
    {
    	// Constant torsion leaves no interior transitions, so only the two endpoints are listed.
    	return new double[] {0.0, getSurfaceDistance()};
    }
    
    public final double getTorsion()
    {
    	return m_torsion;
    }
    
    @Override
    public double getInitialHeading()
    {
    	return m_alpha0;
    }
    
    @Override
    @Nonnull
    public Cartographic getInitialSurfacePoint()
    {
    	return m_startPoint;
    }
    
    /**
     * Closed form: the meridian arc length (Mercator's value scaled by the semimajor axis) changes
     * by (sin α − sin α_start)/torsion. Torsion must be nonzero.
     */
    private final double computeLatitude(double segGeoTerm, double distAtStart, double headingAtStart, double latAtStart)
    {
    	double currAlpha = m_torsion*(segGeoTerm - distAtStart) + headingAtStart;
		double meridianArc = Math.sin(currAlpha); 
		meridianArc = (meridianArc - Math.sin(headingAtStart))/m_torsion;
		meridianArc += Mercator.computeMercatorProjection(m_eccentricity, latAtStart)* getSurfaceShape().getSemimajorAxisLength(); //projection of start point
		return Mercator.invertMercatorProjection(m_eccentricity, meridianArc/getSurfaceShape().getSemimajorAxisLength());
    }
 
    /**
     * For the curve modelled above, the latitude is a non-trivial closed form solution.
     * but the longitude has no closed form solution.  so this is where we will 
     * come in with quadrature
     */
    private final double computeLongitude(double geometricTerm)
    {
    	// Integrates the longitude rate along the path. Each chunk spans one full heading turn and
    	// restarts from the closed-form latitude at its own start.
    	double longitude = m_startPoint.getLongitude();
    	
    	double distAtStart = 0.0;
    	// Distance for one full heading turn. This is the chunk length for the integration.
    	double portion = 2*Math.PI/Math.abs(m_torsion); 
        // These are single-element arrays so the anonymous integrands can read values that the
        // loop updates. Captured locals must be effectively final.
        final double[] segGeoTermStart = {distAtStart};
        final double[] headingAtStart = {m_alpha0};
        final double[] latAtStart = {0.0};

		// The loop stops before any chunk that would reach geometricTerm. The last partial chunk
		// is integrated after it. A distance within one turn skips the loop.
		for(double distTravelled = portion; distTravelled < geometricTerm; distTravelled += portion)
		{
			headingAtStart[0] = segGeoTermStart[0]*m_torsion + m_alpha0;
	        latAtStart[0] = computeLatitude(segGeoTermStart[0], 0.0, m_alpha0, m_startPoint.getLatitude());
			//Gauss-Legendre quadrature over each period to continuously track the longitude.
			longitude += MathUtilities.gaussLegendreQuadrature(segGeoTermStart[0], distTravelled, new RealValuedScalarFunction() 
			{
				@Override
				public double invoke(double distance) {
					double latCurr = computeLatitude(distance, segGeoTermStart[0], headingAtStart[0], latAtStart[0]);
					double sineLatCurr = m_eccentricity*Math.sin(latCurr);
					// Longitude rate = sin(heading) · sqrt(1 − e² sin²φ) / (a cos φ).
					sineLatCurr = Math.sin(m_torsion*(distance - segGeoTermStart[0]) + headingAtStart[0])*Math.sqrt(1.0 - sineLatCurr*sineLatCurr)/(getSurfaceShape().getSemimajorAxisLength()*Math.cos(latCurr));
					return sineLatCurr;
				}
			});
			
			segGeoTermStart[0] = distTravelled;
		}
		
		// The remainder after the last full chunk, from segGeoTermStart[0] up to geometricTerm.
		headingAtStart[0] = segGeoTermStart[0]*m_torsion + m_alpha0;
        latAtStart[0] = computeLatitude(segGeoTermStart[0], 0.0, m_alpha0, m_startPoint.getLatitude());
		longitude += MathUtilities.gaussLegendreQuadrature(segGeoTermStart[0], geometricTerm, new RealValuedScalarFunction() 
		{
			@Override
			public double invoke(double distance) {
				double latCurr = computeLatitude(distance, segGeoTermStart[0], headingAtStart[0], latAtStart[0]);
				double sineLatCurr = m_eccentricity*Math.sin(latCurr);
				sineLatCurr = Math.sin(m_torsion*(distance - segGeoTermStart[0]) + headingAtStart[0])*Math.sqrt(1.0 - sineLatCurr*sineLatCurr)/(getSurfaceShape().getSemimajorAxisLength()*Math.cos(latCurr));
				return sineLatCurr;
			}
		});
		
    	return longitude;
    }
    
    @Nonnull
    private Cartographic m_startPoint = new Cartographic();
    private double m_alpha0;
    private double m_torsion;
    private double m_eccentricity;
    
}
