package agi.foundation.routedesign.internal;

import agi.foundation.Motion1;
import agi.foundation.Trig;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.OrthonormalBasis;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.RealValuedScalarFunction;
import agi.foundation.routedesign.ClosedTurnDirection;
import agi.foundation.routedesign.advanced.SurfaceSegment;

import javax.annotation.Nonnull;

/** 
 Computes the ellipse on the surface of an ellipsoid including initial heading and orientation of with respect to the local geodetic horizon.
*/
@Deprecated
@Internal
public final class SurfaceEllipseSegment extends SurfaceSegment
{
    //////////////////////////////////////////////////
    // Constructors
    //////////////////////////////////////////////////
    
    /**
     Constructs the type with specific parameters.
     
     @param ellipsoid Ellipsoid with respect to which the surface ellipse is computed.
     @param cartoUp Initial location (point) in the H parameterization.
     @param cartoLow Terminal location (point) in the H parameterization.
    */
    public SurfaceEllipseSegment(Ellipsoid ellipsoid, @Nonnull Cartographic cartoUp, @Nonnull Cartographic cartoLow)
    {       
        // The ellipsoid is stored first because later steps read it back through getSurfaceShape
        // and the heading code relies on it.
        setSurfaceShape(ellipsoid);
            
        // The diagonal of semiaxis lengths maps the unit sphere onto the ellipsoid, and its
        // inverse maps back, so plane and center work is done on a sphere and then scaled.
        Matrix3By3 diagLengths = Matrix3By3.diagonalMatrix(ellipsoid.getSemiaxisLengths());
        Matrix3By3 diagInverse = diagLengths.invert();
    
        Cartesian cartLow = ellipsoid.surfaceProjection(cartoLow);
        // The conjugate turns the transformation into one that rotates local axes into the fixed
        // frame, so rotating the unit axes below yields local directions in fixed coordinates.
        UnitQuaternion upEastNorthQuat = ellipsoid.upEastNorthTransformation(cartLow).conjugate();
        UnitCartesian unitNorthUpEast = UnitCartesian.getUnitZ().rotate(upEastNorthQuat);
        // The rotated Y axis is computed and discarded; only the Z-derived direction feeds the
        // north reference.
        UnitCartesian.getUnitY().rotate(upEastNorthQuat);
         
        // Step (2) Compute the plane of the ellipse, i.e., compute a* and show that it is normal to the plane.          
        UnitCartesian unitNormal = Ellipsoid.surfaceNormal(cartoUp);
        // Correct normal direction.
        double dotNormal = unitNormal.dot(cartLow);
        // The normal is flipped to point toward the terminal point so that k0 below measures the
        // plane offset on the same side as the point.
        if (dotNormal < 0.0) { unitNormal = unitNormal.invert(); }

        // Step (7) Compute the center of the ellipse.             
        Cartesian cartesianN = Matrix3By3.multiply(diagLengths, Cartesian.toCartesian(unitNormal));
        // k0 is the plane's distance from the center in the scaled frame and must stay within [0,
        // 1]; if it exceeds 1 the square root below yields NaN.
        double k0 = Math.abs(dotNormal / cartesianN.getMagnitude());
        // k1 is the radius of the circle cut from the unit sphere, for example k0 = 0.6 gives k1 =
        // 0.8.
        double k1 = Math.sqrt(1.0 - (k0 * k0));
        
        // This is the terminal point mapped back onto the unit sphere; it only supplies the second
        // axis of the basis.
        Cartesian cartUp = Matrix3By3.multiply(diagInverse, cartLow);             

        // The first basis axis is the plane normal and the second lies toward the mapped point, so
        // the third axis completes an in-plane pair.
        OrthonormalBasis orthNormal;
        
        // (2) Compute the (unit-length) plane of the ellipse, where a* is also normalized.
        orthNormal = new OrthonormalBasis(cartesianN.normalize(), cartUp.normalize());

        // The conjugated rotation is passed on but computeEllipse does not read it.
        UnitQuaternion q = orthNormal.getRotation().conjugate();
    
        // Step (3) : Compute B = r1 * x and C = r2 * x.
        // Step (4) : Compute alpha
        // Step (5) : Compute x*, y*
        // Step (6) : Set a equal to the greater of x*and y*.
        computeEllipse(k0, k1, diagLengths, orthNormal, q, ellipsoid, unitNorthUpEast); 
                                
        // Step size for the finite-difference heading derivatives.
        m_delta = .01;
        // The step is clamped against the full surface distance, which is already set by
        // computeEllipse, so this must run after it.
        m_delta = FiniteDifference.checkDeltaForFourthOrder(m_delta, 0.0, getSurfaceDistance());
    }
            
    /**
     Constructs the type with specific parameters.
    
     @param ellipsoid Ellipsoid with respect to which the surface ellipse is computed.
     @param cartoUp Initial location (point) in the H parameterization.
     @param headingCartoUp Heading at the initial location.
     @param cartoLow Terminal location (point) in the H parameterization.
    */
    public SurfaceEllipseSegment(Ellipsoid ellipsoid, 
                                 @Nonnull Cartographic cartoUp, 
                                 double headingCartoUp, 
                                 @Nonnull Cartographic cartoLow)
    {
        // The surface shape must be set before anything reads getSurfaceShape.
        setSurfaceShape(ellipsoid);

        Matrix3By3 diagLengths = Matrix3By3.diagonalMatrix(ellipsoid.getSemiaxisLengths());
        Matrix3By3 diagInverse = diagLengths.invert();

        Cartesian cartUp = ellipsoid.surfaceProjection(cartoUp);             
        UnitQuaternion upEastNorthQuat = ellipsoid.upEastNorthTransformation(cartUp).conjugate();
        
        // East and north are taken in the fixed frame so the heading can be built as cos(heading)
        // north plus sin(heading) east, with heading 0 pointing north and pi/2 pointing east.
        UnitCartesian unitEastUpNorth = UnitCartesian.getUnitY().rotate(upEastNorthQuat);
        UnitCartesian unitNorthUpEast = UnitCartesian.getUnitZ().rotate(upEastNorthQuat);
            
        UnitCartesian unitHeading = Cartesian.add(UnitCartesian.multiply(Math.cos(headingCartoUp), unitNorthUpEast),                                                            
                                                  UnitCartesian.multiply(Math.sin(headingCartoUp), unitEastUpNorth)).normalize();
        
        // Step (2) Compute the plane of the ellipse, i.e., compute a* and show that it is normal to the plane.
        Cartesian cartesianA = Matrix3By3.multiply(diagInverse, cartUp);             

        // This is the full cartographic position including height, unlike the projected start
        // point.
        Cartesian cartLow = ellipsoid.cartographicToCartesian(cartoLow);
        
        // The product is computed and discarded.
        Matrix3By3.multiply(diagInverse, cartLow);
        // The plane holds both the start heading and the chord to the terminal point, so its
        // normal is their cross product; if they are parallel the normal is undefined.
        UnitCartesian unitNormal = unitHeading.cross(Cartesian.subtract(cartLow, cartUp)).normalize();
        // The normal is flipped to face the start point, keeping the dot product in k0 positive.
        if (cartUp.dot(Cartesian.toCartesian(unitNormal)) < 0.0) { unitNormal = unitNormal.invert(); }
             
        // Step (7) Compute the center of the ellipse.             
        Cartesian cartesianN = Matrix3By3.multiply(diagLengths, Cartesian.toCartesian(unitNormal));
        // Same offset ratio as in the other constructor, taken against the start point; it must be
        // at most 1 for k1 to be real.
        double k0 = Math.abs(cartUp.dot(Cartesian.toCartesian(unitNormal)) / cartesianN.getMagnitude());
        double k1 = Math.sqrt(1.0 - (k0 * k0));
        
        // (2) Compute the (unit-length) plane of the ellipse, where a* is also normalized.
        OrthonormalBasis u2plane = new OrthonormalBasis(cartesianN.normalize(), cartesianA.normalize());
        
        // The conjugated rotation is not used by computeEllipse.
        UnitQuaternion q = u2plane.getRotation().conjugate();
        
        // Unlike the other constructor, m_delta is only set inside reConfigureParameterization
        // here.
        computeEllipse(k0, k1, diagLengths, u2plane, q, ellipsoid, unitNorthUpEast);
    }  
    
    /**
     * Used by adjustAngles to get an independent segment before reparameterizing; vector fields
     * are shared by reference.
     */
    private SurfaceEllipseSegment(@Nonnull SurfaceEllipseSegment other)
    {
        super(other);

        m_isClockwise = other.m_isClockwise;
        m_delta = other.m_delta;
        m_eccentricitySquared = other.m_eccentricitySquared;
        m_totalEllipseArcLength = other.m_totalEllipseArcLength;
        m_eccentricAnomalyOfNorth = other.m_eccentricAnomalyOfNorth;
        m_initialEccentricAnomaly = other.m_initialEccentricAnomaly;
        m_center = other.m_center;
        m_x = other.m_x;
        m_y = other.m_y;
        m_initialArcLength = other.m_initialArcLength;
    }

    /**
     * Copy-context counterpart of the plain copy used by clone.
     */
    private SurfaceEllipseSegment(@Nonnull SurfaceEllipseSegment other, @Nonnull CopyContext copyContext)
    {
        super(other, copyContext);

        m_isClockwise = other.m_isClockwise;
        m_delta = other.m_delta;
        m_eccentricitySquared = other.m_eccentricitySquared;
        m_totalEllipseArcLength = other.m_totalEllipseArcLength;
        m_eccentricAnomalyOfNorth = other.m_eccentricAnomalyOfNorth;
        m_initialEccentricAnomaly = other.m_initialEccentricAnomaly;
        m_center = other.m_center;
        m_x = other.m_x;
        m_y = other.m_y;
        m_initialArcLength = other.m_initialArcLength;
    }

    public Object clone(CopyContext copyContext)
    {
        return new SurfaceEllipseSegment(this, copyContext);
    }
    
    //////////////////////////////////////////////////
    // Others: Data Members & Properties.
    //////////////////////////////////////////////////
  
    @Override
    protected final boolean checkForSameDefinition(SurfaceSegment obj)
    {
        // Any non-matching type ends up null, so a different subclass never compares equal.
        SurfaceEllipseSegment other = (SurfaceEllipseSegment) ((obj instanceof SurfaceEllipseSegment) ? obj : null);
        return (other != null)
            && areSameDefinition(m_isClockwise, other.m_isClockwise)
            && areSameDefinition(m_delta, other.m_delta)
            && areSameDefinition(m_eccentricitySquared, other.m_eccentricitySquared)
            && areSameDefinition(m_totalEllipseArcLength, other.m_totalEllipseArcLength)
            && areSameDefinition(m_eccentricAnomalyOfNorth, other.m_eccentricAnomalyOfNorth)
            && areSameDefinition(m_initialEccentricAnomaly, other.m_initialEccentricAnomaly)
            && areSameDefinition(m_center, other.m_center)
            && areSameDefinition(m_x, other.m_x)
            && areSameDefinition(m_y, other.m_y)
            && areSameDefinition(m_initialArcLength, other.m_initialArcLength);
        
    }
    
    /**
     Overloaded. Can be implemented by subclasses to compute a hash code based upon the current definition of the object.
    */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The seed separates this type's hashes from those of other segment types with equal
        // fields.
        return HashCode.combine(
            68742, 
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_isClockwise), 
            getDefinitionHashCode(m_delta),
            getDefinitionHashCode(m_eccentricitySquared),
            getDefinitionHashCode(m_totalEllipseArcLength),
            getDefinitionHashCode(m_eccentricAnomalyOfNorth),
            getDefinitionHashCode(m_initialEccentricAnomaly),
            DefinitionalObject.getDefinitionHashCode(m_center),
            DefinitionalObject.getDefinitionHashCode(m_x),
            DefinitionalObject.getDefinitionHashCode(m_y),
            getDefinitionHashCode(m_initialArcLength));
    }
    
    //////////////////////////////////////////////////
    // Others: Members.
    //////////////////////////////////////////////////
    
    private final void computeEllipse(double k0,
                                      double k1,
                                      @Nonnull Matrix3By3 diag23,
                                      OrthonormalBasis u2plane,
                                      @Nonnull UnitQuaternion q,
                                      Ellipsoid ellipsoid,
                                      @Nonnull UnitCartesian unitNorthUpEast)
    {
        // (7) Locate the center of the ellipse.       
        m_center = Matrix3By3.multiply(Matrix3By3.multiply(k0, diag23), Cartesian.toCartesian(u2plane.getFirstAxis()));
        
        // (3) Compute B = r1 * a, C = r2 * a. 
        Cartesian cartB = Matrix3By3.multiply(diag23, Cartesian.toCartesian(u2plane.getSecondAxis()));
        // B and C are the in-plane axes scaled back onto the ellipsoid; the unit circle in the
        // plane maps to the ellipse spanned by them.
        Cartesian cartC = Matrix3By3.multiply(diag23, Cartesian.toCartesian(u2plane.getThirdAxis()));
                            
        // (4) Compute angle.
        double angle = (Math.atan2(-2.0 * cartC.dot(cartB), 
                              (cartB.getMagnitudeSquared() - cartC.getMagnitudeSquared())) / 2.0);
        
        // (5) Compute the semi-axis vectors x, y.
        Cartesian x = Cartesian.multiply(k1, Cartesian.subtract(Cartesian.multiply(Math.cos(angle), cartB),
                                                                Cartesian.multiply(Math.sin(angle), cartC)));
        Cartesian y = Cartesian.multiply(k1, Cartesian.add(Cartesian.multiply(Math.sin(angle), cartB),
                                                           Cartesian.multiply(Math.cos(angle), cartC)));
        
        // (6) The longer one becomes the semi-major axis.
        double semiAxisA;
        // The longer vector becomes m_x because the arc-length and anomaly routines take m_x's
        // length as the semi-major axis.
        if (x.getMagnitudeSquared() > y.getMagnitudeSquared())
        {
            semiAxisA = x.getMagnitude();
            m_x = x;
            // y is negated in this branch but not in the other so that both branches keep the same
            // orientation of x relative to y.
            m_y = Cartesian.negate(y);
        }
        
        else
        {
            semiAxisA = y.getMagnitude();
            m_x = y;
            m_y = x;
        }
        
        // (8) Compute the eccentricity e and the total arc length of the ellipse.
        double ellipseEccentricity = Math.sqrt(Math.abs(m_x.getMagnitudeSquared() - m_y.getMagnitudeSquared())) / semiAxisA;
        //for consistancy, ellipse arc lengths are computed using 1/4 the ellipse method. 
        m_totalEllipseArcLength = EllipticIntegral.computeEllipseArcLength(Math.PI / 2.0, semiAxisA, ellipseEccentricity) * 4;
        // Only the square is kept, and the square root is taken again where needed.
        m_eccentricitySquared = (ellipseEccentricity * ellipseEccentricity);
                           
        // Eccentric anomaly of the north direction, used as the reference for angles.
        m_eccentricAnomalyOfNorth = computeEccentricAnomalyFromVector(Cartesian.toCartesian(unitNorthUpEast), m_x, m_y);
        
        // Start and stop at the eccentric anomaly of C, going one full revolution.
        double eccentricAnomaly = computeEccentricAnomalyFromVector(cartC, m_x, m_y); 
        
        // Equal start and stop anomalies with one revolution make the default segment one full
        // loop from C.
        reConfigureParameterization(eccentricAnomaly, eccentricAnomaly, ClosedTurnDirection.RIGHT, 1);
    }
    
    /** 
     Updates the parameterization of the ellipse based on initial and final eccentric anomalies, turn direction and number of revolutions. 
    */
    private final void reConfigureParameterization(double initialEccentricAnomaly, 
                                                   double stopEccentricAnomaly,
                                                   @Nonnull ClosedTurnDirection turnDirection,
                                                   int NumRevs)
    {
        // m_x's length is the semi-major axis set in computeEllipse.
        double majorAxisLength = m_x.getMagnitude();
        double eccentricity = Math.sqrt(m_eccentricitySquared);

        m_initialEccentricAnomaly = initialEccentricAnomaly;
        
        // Both anomalies are wrapped into [0, 2pi) so the arc-length integral measures from
        // anomaly 0 forward.
        double eccentAnomalyOffsetZero2TwoPi = Trig.zeroToTwoPi(initialEccentricAnomaly);
        double eccentAnomalyStopZero2TwoPi = Trig.zeroToTwoPi(stopEccentricAnomaly);

        double offsetArcLength = EllipticIntegral.computeEllipseArcLength(eccentAnomalyOffsetZero2TwoPi, majorAxisLength, eccentricity);
        double stopArcLength = EllipticIntegral.computeEllipseArcLength(eccentAnomalyStopZero2TwoPi, majorAxisLength, eccentricity);
        m_initialArcLength = offsetArcLength;
        
        // Param offset & turnings.            
        double length = 0.0;
        // Going right, the length runs from start to stop; if stop is behind start, the lengthCorr
        // term adds a full ellipse so the difference is positive.
        if (turnDirection == ClosedTurnDirection.RIGHT) 
        {
            m_isClockwise = true;
        
            // The -1e-12 tolerance treats stop equal to start as a zero-length span rather than a
            // full ellipse.
            double lengthCorr = ((stopEccentricAnomaly - m_initialEccentricAnomaly) > -1e-12) ? -offsetArcLength : (m_totalEllipseArcLength - offsetArcLength);         
          
            length = stopArcLength + lengthCorr;
        }
        
        else
        {
            m_isClockwise = false;
            
            // Going left, the length runs from stop back to start, with the same wrap and
            // tolerance.
            double lengthCorr = ((m_initialEccentricAnomaly - stopEccentricAnomaly) > -1e-12) ? -stopArcLength : (m_totalEllipseArcLength - stopArcLength); 
            
            length = offsetArcLength + lengthCorr;
        }
        
        // Zero or negative revolution counts add nothing.
        if (NumRevs > 0) 
        {
            // Add on the entire ellipse NumRevs times. 
            length += m_totalEllipseArcLength * NumRevs;
        }
        
        // The segment length must be set before m_delta is clamped against it.
        setSurfaceDistance(length);

        // Step size for the finite-difference heading derivatives.
        m_delta = .01;
        // The step is limited so the fourth-order stencil fits within [0, length].
        m_delta = FiniteDifference.checkDeltaForFourthOrder(m_delta, 0.0, length);
    }
    
    /** 
     Adjusts the angular parameterization to reflect the provided region. Typically, the angular region is used to adjust the angular offset and arc length so only short arc is followed.
    */
    @Nonnull
    public final SurfaceEllipseSegment adjustAngles(@Nonnull AngularRegion angularRegion)
    {
        SurfaceEllipseSegment surfaceSegment = new SurfaceEllipseSegment(this);
        // The region's angles are measured from north, so the north anomaly is added to convert
        // them to eccentric anomalies.
        double eccentAnomalyOffsetZero2TwoPi = angularRegion.getStartAngle() + m_eccentricAnomalyOfNorth;
        double eccentAnomalyStopZero2TwoPi = angularRegion.getStopAngle() + m_eccentricAnomalyOfNorth;
        
        // Param offset & turnings.
        surfaceSegment.reConfigureParameterization(Trig.zeroToTwoPi(eccentAnomalyOffsetZero2TwoPi), 
                                                   Trig.zeroToTwoPi(eccentAnomalyStopZero2TwoPi), 
                                                   angularRegion.getAngularSenseOfRotation(), 
                                                   angularRegion.getNumberOfRevolutions());
        
        // This returns a new segment and leaves the current one unchanged.
        return surfaceSegment;
    }
    
    /** 
     Computes the location of the traverser based on an angle measured with respect to the 'north' position. Note, if the angle is 0, then traverser is at the location which is most north.
    */
    @Nonnull
    public final Cartesian computeFromAngle(double angle)
    {
        // Angle 0 maps to the north reference anomaly.
        return computeFromEccentricAnomaly(angle + m_eccentricAnomalyOfNorth);
    }        
    
    /**
     Computes location given Eccentric Anomaly.
    */
    @Nonnull
    private final Cartesian computeFromEccentricAnomaly(double eccentricAnomaly)
    {
        // The anomaly is measured from the end of the minor axis (center - y), as the elliptic
        // integrals measure arc length: center + x sin E - y cos E.
        return Cartesian.add(Cartesian.multiply(m_x, Math.sin(eccentricAnomaly)),
                             Cartesian.multiply(m_y, -Math.cos(eccentricAnomaly))).add(m_center);
    }
    
    /**
     Computes derivative wrt Eccentric Anomaly for position.
    */
    @Nonnull
    private final Cartesian computeDerivativeFromEccentricAnomaly(double eccentricAnomaly, double sign)
    {
        // sign is +1 for clockwise travel and -1 otherwise, so the derivative follows the
        // direction of motion.
        return Cartesian.add(Cartesian.multiply(Cartesian.multiply(m_x, Math.cos(eccentricAnomaly)), sign), 
                             Cartesian.multiply(Cartesian.multiply(m_y, Math.sin(eccentricAnomaly)), sign));                  
    }
       
    /** 
     Returns whether the given location lies inside the ellipse.
    */
    public final boolean checkIsInside(@Nonnull Cartographic cartographic)
    {            
        return checkIsInside(getSurfaceShape().cartographicToCartesian(cartographic));
    }
    
    /** 
     Returns whether the given location lies inside the ellipse.
    */
    public final boolean checkIsInside(@Nonnull Cartesian cartesianArg)
    {            
        // Points on the opposite side of the center direction are outside.
        UnitCartesian unitCart = m_center.normalize();
        // A negative projection on the center direction means the point is on the far side of the
        // body.
        double dot = cartesianArg.dot(Cartesian.toCartesian(unitCart));
        if (dot < 0.0)
        {
            return false;
        }
        
        // Project onto the plane of the ellipse and compare with the semi-axes.
        Cartesian cartP = Cartesian.subtract(cartesianArg, UnitCartesian.multiply(dot, unitCart));
        double xmag = 0;
        double ymag = 0;
        double[] xLength = new double[] {0};
        // Each coordinate is divided by the axis length to normalize it, so the test is the
        // unit-circle condition x^2 + y^2 <= 1.
        xmag = cartP.dot(Cartesian.toCartesian(m_x.normalize(xLength))) / xLength[0];
        
        double[] yLength = new double[] {0};
        ymag = cartP.dot(Cartesian.toCartesian(m_y.normalize(yLength))) / yLength[0];
        
        return ((xmag * xmag) + (ymag * ymag)) <= 1.0;
    }
     
    /** 
     Computes the heading at the given angle measured with respect to the 'north' position. 
    */
    public final double getHeadingFromAngle(double angle)
    {
        return getHeadingFromEccentricAnomaly(angle + m_eccentricAnomalyOfNorth);
    }    
    
    /** 
     Computes the heading at the given Eccentric Anomaly.
    */
    private final double getHeadingFromEccentricAnomaly(double eccentricAnomaly)
    {
        // Compute surface location.
        Cartesian locationCartesian = computeFromEccentricAnomaly(eccentricAnomaly);
            
        // Compute the heading direction.
        UnitCartesian headingCartesian = (m_isClockwise) ? computeDerivativeFromEccentricAnomaly(eccentricAnomaly, 1.0).normalize() :
                                                              computeDerivativeFromEccentricAnomaly(eccentricAnomaly, -1.0).normalize();
        
        // Get the local basis directions.
        UnitQuaternion upEastNorthQ = getSurfaceShape().upEastNorthTransformation(locationCartesian).conjugate(); 
        // Under this transform X is taken as east and Y as north, unlike the constructors that
        // read Y as east and Z as north.
        UnitCartesian unitEast = UnitCartesian.getUnitX().rotate(upEastNorthQ);
        UnitCartesian unitNorth = UnitCartesian.getUnitY().rotate(upEastNorthQ);
        UnitCartesian unitUp = UnitCartesian.getUnitZ().rotate(upEastNorthQ);
        
        // Removing the east part leaves the heading within the north-up plane before it is
        // resolved.
        UnitCartesian unitHeading = headingCartesian.subtract(unitEast.multiply(headingCartesian.dot(Cartesian.toCartesian(unitEast)))).normalize();
        double headingNorth = unitHeading.dot(Cartesian.toCartesian(unitNorth));
        double headingUp = unitHeading.dot(Cartesian.toCartesian(unitUp));
        // The atan2 takes the north and up components, in that order.
        return Math.atan2(headingNorth, headingUp);
    }
    
    /** 
     Computes the angle with respect the Eccentric Anomaly of north given an arc length along the surface of the ellipse.
    */
    public final double getAngleFromArcLength(double arcLength)
    {
        return getEccentricAnomalyFromArcLength(arcLength) - m_eccentricAnomalyOfNorth;
    }
    
    /** 
     Computes the Eccentric Anomaly given an arc length along the surface of the ellipse.     
    */
    private final double getEccentricAnomalyFromArcLength(double arcLength)
    {
        // This converts the distance along the segment into an arc length from anomaly 0, which
        // the inverse elliptic routine expects.
        double param = getParameterizedArcLength(arcLength);
    
        return(EllipticIntegral.computeEccentricAnomaly(param, m_eccentricitySquared, m_x.getMagnitude()));
    }

    /** 
     Computes the geographic location of the center of the ellipse.     
    */
    @Nonnull
    public final Cartographic getCenter()
    {   
        return getSurfaceShape().cartesianToCartographic(m_center);
    }

    private final double getParameterizedArcLength(double arcLength)
    {
        double param = 0.0;
    
        // Clockwise travel adds distance to the start arc length, and counterclockwise travel
        // subtracts it.
        if (m_isClockwise)
        {
            param = m_initialArcLength + arcLength;
        }
        
        else 
        {
            param = m_initialArcLength - arcLength;
        }
       
        // Wrap into the range [0, total arc length].
        while (param < 0) { param += m_totalEllipseArcLength; }
        // Wrapping loops, so large distances cost one iteration per full ellipse; a zero total
        // length would never leave the first loop for negative input.
        while (param > m_totalEllipseArcLength) { param -= m_totalEllipseArcLength; }
        
        return param;
    }

    //////////////////////////////////////////////////
    // Traversal.
    //////////////////////////////////////////////////

    /**
     Calculate the 3D cartesian position of this tracker at a different location along the ellipse.
    
     @param distance The distance measured from the starting point in base classes to traverse.
     @return The tracker's new position.
    */
    @Override
    @Nonnull
    public Cartesian traverseFixed(double distance)
    {  
        double param = getParameterizedArcLength(distance);
        // Arc length is mapped to eccentric anomaly, then to position.
        return computeFromEccentricAnomaly(EllipticIntegral.computeEccentricAnomaly(param, m_eccentricitySquared, m_x.getMagnitude()));
    }
        
    /**
     Calculate the geodetic position of this tracker at a different location along the ellipse.
    
     @param distance along the ellipse
     @return The tracker's new position.
    */
    @Override
    @Nonnull
    public Cartographic traverseSurface(double distance)
    {
        Cartesian surfaceCartesian = traverseFixed(distance);
  
        UnitCartesian surfaceNormal = getSurfaceShape().surfaceNormalMotion(surfaceCartesian);
        // Geodetic latitude comes from the surface normal's angle to the polar axis rather than
        // the position vector.
        double latitude = Math.PI / 2.0 - Math.acos(UnitCartesian.getUnitZ().dot(Cartesian.toCartesian(surfaceNormal)));
                  
        // The height is fixed at zero.
        double longitude = Math.atan2(surfaceCartesian.getY(), surfaceCartesian.getX()); 
                   
        return new Cartographic(longitude, latitude, 0.0);
    }

    /**
     Returns the heading corresponding to the given progress.
    
     @param distance Distance along the ellipse
     @return Heading in radians
    */
    @Override
    public double getHeading(double distance)
    {   
        double param = getParameterizedArcLength(distance);
        return getHeadingFromEccentricAnomaly(EllipticIntegral.computeEccentricAnomaly(param, m_eccentricitySquared, m_x.getMagnitude()));
    }
            
    /**
     Get the heading of the tracker and its derivatives.
    
     @param cartographicDerivative The distance along the ellipse and its derivatives.
     @param order The number of derivatives to return.
     @return The heading and its derivatives.
    */
    @Override
    @Nonnull
    public Motion1<Double> getHeading(@Nonnull Motion1<Double> cartographicDerivative, int order)
    {
        // First evaluate position.
        double[] heading = new double[Math.min(cartographicDerivative.getOrder() + 1, 3)];
        // The array holds at most the value, first and second derivative, and never more than the
        // input order allows.
        heading[0] = getHeading(cartographicDerivative.getValue());
        if (order > 0 && cartographicDerivative.getOrder() > 0)
        {
            RealValuedScalarFunction getHeadingFunction = new RealValuedScalarFunction(this, "getHeading", new Class<?>[] { double.class })
            {
                @Override
                public double invoke(double distanceAlongCurve) { return SurfaceEllipseSegment.this.getHeading(distanceAlongCurve); }
            };

            // The heading derivative is taken along distance with a fourth-order angular stencil,
            // which accounts for the heading wrapping around, then chained with ds/dt.
            double headingRate = FiniteDifference.angularFirstDerivativeFourthOrder(getHeadingFunction, cartographicDerivative.getValue(), m_delta, 0.0, getSurfaceDistance());            
            
            heading[1] = headingRate * cartographicDerivative.getFirstDerivative();
            if (order > 1 && cartographicDerivative.getOrder() > 1)
            {
                heading[2] = FiniteDifference.angularSecondDerivativeFourthOrder(getHeadingFunction, cartographicDerivative.getValue(), m_delta, 0.0, getSurfaceDistance());
                // Chain rule: d2h/dt2 = h''(s')^2 + h'(s''); headingRate holds h' with respect to
                // distance.
                heading[2] = (heading[2] * cartographicDerivative.getFirstDerivative() * cartographicDerivative.getFirstDerivative()) + (headingRate * cartographicDerivative.getSecondDerivative());
            }
        }        
        
        return new Motion1<Double>(ArrayConverter.convertArray(heading));        
    }
    
    @Override
    public double[] getTransitionPoints()
    {
        // The only transition points are the segment ends.
        return new double[] { 0.0, this.getSurfaceDistance() };
    }
    
    /** Computes the eccentric anomaly of a vector in the frame of the ellipse axes X and Y.
    */
    private static double computeEccentricAnomalyFromVector(@Nonnull Cartesian arcVectorRel2Center, @Nonnull Cartesian X, @Nonnull Cartesian Y)
    {
        double arcVectorDotX = 0.0;
        double xMag = 0.0;
        {
            double[] length = new double[] { 0.0 };
            arcVectorDotX = arcVectorRel2Center.dot(Cartesian.toCartesian(X.normalize(length)));
            xMag = length[0];
        }
        
        double arcVectorDotY = 0.0;
        double yMag = 0.0;
        {
            double[] length = new double[] { 0.0 };
            arcVectorDotY = arcVectorRel2Center.dot(Cartesian.toCartesian(Y.normalize(length)));
            yMag = length[0];
        }
    
        double zEcc = 0.0;
        // Near-zero x components take the explicit +-pi/2 branch to avoid dividing by zero inside
        // atan.
        if (Math.abs(arcVectorDotX) > 1e-12)
        {
            // Scaling by xMag/yMag turns the geometric angle into the eccentric anomaly, since the
            // y term is y sin E.
            zEcc = Math.atan((xMag / yMag) * (arcVectorDotY / arcVectorDotX));            
            // atan covers only (-pi/2, pi/2), so negative x moves the result by pi into the
            // correct half-plane.
            if (arcVectorDotX < 0) { zEcc = Trig.negativePiToPi(zEcc + Math.PI); }
        }
        
        else
        {
            // The vector lies along Y, so the anomaly is +-90 degrees.
            zEcc = (arcVectorDotY > 0.0) ? Math.PI / 2.0 
                                        : -Math.PI / 2.0;
        }
        
        // zEcc is measured from x; the anomaly is measured from the end of the minor axis (-y).
        return zEcc + Math.PI / 2.0;
    }
    
    //////////////////////////////////////////////////
    // Others: Data Members & Properties.
    //////////////////////////////////////////////////

    // Clockwise.
    private boolean m_isClockwise;
    
    // delta in L.
    private double m_delta;
    
    // Square of the eccentricity.
    private double m_eccentricitySquared;

    private double m_totalEllipseArcLength;
    
    private double m_eccentricAnomalyOfNorth;
    private double m_initialEccentricAnomaly;
    
    @Nonnull
    private Cartesian m_center = new Cartesian();
    @Nonnull
    private Cartesian m_x = new Cartesian();
    @Nonnull
    private Cartesian m_y = new Cartesian();

    private double m_initialArcLength;
}
