package agi.foundation.routedesign.internal;

import agi.foundation.Localization;
import agi.foundation.Trig;
import agi.foundation.compatibility.annotations.Internal;

/**
 * Provides functions to evaluate elliptic integrals.
 */
@Deprecated
@Internal
public final class EllipticIntegral
{
	/**
	 * Only static members; no instances.
	 */
	private EllipticIntegral() {
	}

	/**
	 * Computes the eccentric anomaly from an angle for a given eccentricity,
	 * using a series expansion in the eccentricity.
	 *
	 * @param arcLength           The arc length along the ellipse.
	 * @param e                   The eccentricity of the ellipse.
	 * @param semimajorAxisLength The scale by which the arc length is divided before the
	 *                            series is evaluated.
	 */
	public static double computeEccentricAnomaly(double arcLength, double e, double semimajorAxisLength)
	{
		// Convert to a unit sphere
		double x = arcLength / semimajorAxisLength;
		// The series holds terms up to the seventh power of e. With e = 0 every correction
		// vanishes and x is returned unchanged.
		double eccentricity = e;

		double x_two,x_three, x_four, x_five, x_six, x_seven,e_two, e_three, e_four,
			e_five, e_six, e_seven;

		x_two = x*x;
		x_three = x*x_two;
		x_four = x*x_three;
		x_five = x*x_four;
		x_six = x*x_five;
		x_seven = x*x_six;

		e_two = eccentricity*eccentricity;
		e_three = eccentricity*e_two;
		e_four = eccentricity*e_three;
		e_five = eccentricity*e_four;
		e_six = eccentricity*e_five;
		e_seven = eccentricity*e_six;

		return x + 2.36526368156312e-11 * (1.056964608E10 * eccentricity * x + 4.62422016E09 * e_two * x
			+ 2.4772608E09 * e_three * x + 1.49409792E09 * e_four * x + 9.773568E08 * e_five * x
			+ 6.7886784E08 * e_six * x + 4.9388976E08 * e_seven * x
			- 336.0 * e_two * x * (7.86432E06 + 7.3728E06 * eccentricity - 10240.0 * e_two * (-561.0 + 32.0 * x_two)
				- 2560.0 * e_three * (-1677.0 + 232.0 * x_two) + 8.0 * e_four * (399665.0 - 90560.0 * x_two + 512.0 * x_four)
				+ e_five * (2.406035E06 - 750960.0 * x_two + 11008.0 * x_four)) * Math.cos(2.0 * x)
			+ 280.0 * e_three * x * (2.94912E06 + 4.23936E06 * eccentricity - 3072.0 * e_two * (-1411.0 + 160.0 * x_two)
				- 1776.0 * e_three * (-2193.0 + 640.0 * x_two) + e_four * (3.297531E06 - 1.665152E06 * x_two + 24576.0 * x_four))
				* Math.cos(4.0 * x)
			+ 2520.0 * e_four * x * (-118784.0 - 230144.0 * eccentricity + 1536.0 * e_two * (-190.0 + 29.0 * x_two)
				+ e_three * (-308107.0 + 125280.0 * x_two)) * Math.cos(6.0 * x)
			- 224.0 * e_five * x * (-517440.0 - 1.26126E06 * eccentricity + e_two * (-1.910919E06 + 344960.0 * x_two))
				* Math.cos(8.0 * x)
			- 2.91228E06 * e_six * (16.0 + 47.0 * eccentricity) * x * Math.cos(10.0 * x)
			+ 1.9192824E07 * e_seven * x * Math.cos(12.0 * x)
			+ 7.0 * eccentricity * (-7.5497472E08 - 3.7748736E08 * eccentricity + 2.94912E06 * e_two * (-71.0 + 32.0 * x_two)
				+ 1.47456E06 * e_three * (-85.0 + 88.0 * x_two)
				- 3840.0 * e_four * (20797.0 - 33792.0 * x_two + 512.0 * x_four)
				- 1920.0 * e_five * (27953.0 - 60288.0 * x_two + 2304.0 * x_four)
				+ e_six * (-3.7768165E07 + 9.829632E07 * x_two - 6.36672E06 * x_four + 16384.0 * x_six)) * Math.sin(2.0 * x)
			+ 840.0 * e_two * (983040.0 + 983040.0 * eccentricity - 4096.0 * e_three * (-143.0 + 225.0 * x_two)
				- 2048.0 * e_two * (-383.0 + 240.0 * x_two) + e_four * (429221.0 - 1.146752E06 * x_two + 40960.0 * x_four)
				+ e_five * (314863.0 - 1.200272E06 * x_two + 112640.0 * x_four)) * Math.sin(4.0 * x)
			- 210.0 * e_three * (950272.0 + 1.425408E06 * eccentricity - 4608.0 * e_two * (-323.0 + 232.0 * x_two)
				- 256.0 * e_three * (-5255.0 + 9918.0 * x_two)
				+ 3.0 * e_four * (377717.0 - 1.261104E06 * x_two + 66816.0 * x_four)) * Math.sin(6.0 * x)
			- 1344.0 * e_four * (-43120.0 - 86240.0 * eccentricity + e_two * (-111407.0 + 86240.0 * x_two)
				+ e_three * (-118621.0 + 247940.0 * x_two)) * Math.sin(8.0 * x)
			+ 28.0 * e_five * (-665664.0 - 1.66416E06 * eccentricity + 5.0 * e_two * (-512629.0 + 416040.0 * x_two))
				* Math.sin(10.0 * x)
			+ 6.397608E06 * e_six * (1.0 + 3.0 * eccentricity) * Math.sin(12.0 * x)
			- 2.297425E06 * e_seven * Math.sin(14.0 * x));
	}

	// Computes the arc length of an ellipse with the given semimajor axis and eccentricity
	// up to the angle m, using the incomplete elliptic integral of the second kind.
public static double computeEllipseArcLength(double m, double a, double e) {
	// The sign of m is dropped, so m and −m give the same length.
	double arcLength = 0.0;

	double E = e;
	double radius = a;
	double absAngle=Math.abs(m);
	
	// if we are in the first quadrant, then we are done...
	if (absAngle <= Math.PI/2.0)
		 arcLength = radius * EllipticIntegral.incompleteSecondKind(absAngle, E);	// E_inc(phi)
		
	
	// else, we need to evaluate E(phi) from E(90) and E(theta), 
	// with theta depending on the quadrant of phi:
	//					        1st quad:	phi =        theta
	//					        2nd quad:	phi = 180 - theta
	//					        3rd quad:	phi = 180 + theta
	//					        4th quad:	phi = 360 - theta
	else
	{
		 // first compute the period associated with 90 deg
		double quarterArcLength = radius * EllipticIntegral.incompleteSecondKind(Math.PI/2.0, E);

		// add four quarter periods for every full revolution
		int revs = (int) (absAngle / (2.0 * Math.PI));
		
		// Each full revolution adds four quarter-ellipse lengths. For m = 2π + π/4, revs is 1 and
		// the reduced angle π/4 adds radius·E(π/4).
		if (revs > 0) arcLength += 4*revs * quarterArcLength;

		// reduce the angle to [0, 2*PI) and add what's left over
		absAngle = Trig.zeroToTwoPi(absAngle); // the reduced m

		if		(absAngle <= Math.PI/2.0)	arcLength += radius * EllipticIntegral.incompleteSecondKind(absAngle, E);
		else if (absAngle <= Math.PI)		arcLength += 2*quarterArcLength - radius * EllipticIntegral.incompleteSecondKind(Math.PI-absAngle, E);
		else if	(absAngle <= 3*Math.PI/2)	arcLength += 2*quarterArcLength + radius * EllipticIntegral.incompleteSecondKind(absAngle - Math.PI, E);
		else if (absAngle <  2*Math.PI)		arcLength += 4*quarterArcLength - radius * EllipticIntegral.incompleteSecondKind(2*Math.PI-absAngle, E);
	
	}

	return arcLength;
}

// Incomplete elliptic integral of the second kind E(m | k).
private static double incompleteSecondKind(double m, double k)
{
	double result;
	// E is odd in m. The integral is computed for |m| and the sign is restored on return.
	boolean negativeM = (m < 0.0);
	
	// If m is negative, then flip the sign for the duration, and then make it negative again at the end.
	if (negativeM) m = Math.abs(m);
	
	// Reject infinite angles.
	if (m >= Double.MAX_VALUE)
		throw new IllegalStateException(Localization.getInfiniteAngleInIntegral());

	if (m > Double.POSITIVE_INFINITY)
	{
		result = 2.0 * m * completeSecondKind(k) / Math.PI;
	}
	else
	{
		// Compute the remainder after dividing by PI, then add the necessary copies of E(k):
		// E(m | k) = N*E(k) + E(mReduced | k)
		double reducedAngle  = (m % (Math.PI)); // get the remainder after dividing off by PI
		// Twice the number of whole π spans in m. For m = 4, the remainder is 4 − π ≈ 0.858 and
		// this is 2.
		double quarterPeriodCount  = 2*(m - reducedAngle) / (Math.PI); // determine how many copies of E(k) we'll need
		int    theRemainderSign = 1;
		
		// Whenever we cross over a 0.5*PI boundary, we need to flip and subtract.
		if ((quarterPeriodCount % 2.0) > 0.5)
		{
			quarterPeriodCount += 1.0;
			theRemainderSign = -1;
			reducedAngle  =	0.5*Math.PI	- reducedAngle;
		}

		// Carlson form: E(phi | k) = sin(phi)*(RF(cos^2, 1 - k^2 sin^2, 1) - k^2 sin^2 * RD(cos^2, 1 - k^2 sin^2, 1)/3)
		double r, cosR, cosSqrd, kSqrdSinSqrd, oneMinusKSqrdSinSqrd;

		r = Math.sin(reducedAngle);
		cosR = Math.cos(reducedAngle);
		cosSqrd = cosR*cosR;
		kSqrdSinSqrd = k*k*r*r;
		oneMinusKSqrdSinSqrd = 1.0 - kSqrdSinSqrd;
		// With theRemainderSign = 1 and a remainder of 0, r is 0 and this term is 0.
		result = theRemainderSign * r * (EllipticIntegral.ellintRf(cosSqrd, oneMinusKSqrdSinSqrd, 1.0) - kSqrdSinSqrd*EllipticIntegral.ellintRd(cosSqrd, oneMinusKSqrdSinSqrd, 1.0)/3.0);
			
		// add on the remaining segments
		if (quarterPeriodCount != 0) result = result + quarterPeriodCount * completeSecondKind(k);
	}
	
	return (negativeM ? -1.0 * result : result);
}

// Complete elliptic integral of the second kind E(k).
private static double completeSecondKind(double k)
{
	// E(k) = E(0.5*pi | k)
	double kSqrd, oneMinusKSqrd;

	// |k| = 1 returns E = 1 directly. Otherwise RF(0, 0, 1) would reject x + y == 0.
	if (Math.abs(k) > 1.0)
		throw new IllegalStateException(Localization.getEllipticIntegralParameterInvalid()) ; // must be at most 1.0 for complete elliptic
	else if (Math.abs(k) == 1.0)
		return 1.0;
		
	kSqrd = k*k;
	oneMinusKSqrd = 1.0 - kSqrd;

	// At φ = π/2, cos² is 0 and sin² is 1, which gives these arguments.
	return ellintRf(0.0, oneMinusKSqrd, 1.0) - kSqrd*ellintRd(0.0, oneMinusKSqrd, 1.0)/3.0; // Carlson symmetric forms RF, RD
}

// Carlson's symmetric elliptic integral of the second kind RD(x, y, z).
private static double ellintRd(double x, double y, double z) {
	// Requires x, y ≥ 0, z > 0, and at most one of x and y zero.
	if (((x < 0.0) || (y < 0.0) || (z <= 0.0) || (x + y == 0.0))){
		throw new IllegalStateException(Localization.getEllipticIntegralParameterInvalid());
	}else{
		double errtol = Math.pow(7.401499999999999e-17, 1.0/6.0);
		double sumCoeff = 1.0, lambda, sqrt_x, sqrt_y, sqrt_z;
		int numIter = 1;
		double mean = 1.0;
		double x_dev = 0.0;
		double y_dev = 0.0;
		double z_dev = 0.0;
		double sum = 0.0;

		// Duplication step: each pass adds a weighted 1/(√z(z+λ)) term and moves x, y, z closer to
		// their mean.
		while(true){
			mean = (x + y + z + z + z) / 5.0;
			x_dev = (mean - x) / mean;
			y_dev = (mean - y) / mean;
			z_dev = (mean - z) / mean;
			if(Math.max(Math.max(Math.abs(x_dev), Math.abs(y_dev)), Math.abs(z_dev)) < errtol ){
				break;
			}
			sqrt_x = Math.sqrt(x);
			sqrt_y = Math.sqrt(y);
			sqrt_z = Math.sqrt(z);
			lambda = sqrt_y*(sqrt_x + sqrt_z) + sqrt_z*sqrt_x;
			sum = sum + sumCoeff / (sqrt_z*(z + lambda));
			sumCoeff = sumCoeff / 4.0;
			x = (x + lambda) / 4.0;
			y = (y + lambda) / 4.0;
			z = (z + lambda) / 4.0;
			numIter++;
			// Capped at 1000 passes. Reaching the cap throws instead of returning a value.
			if(numIter >= 1000){
				break;
			}
		}
		if(numIter >= 1000){
			throw new IllegalStateException(Localization.getEllipticIntegralParameterInvalid());
		}

		//now do the Taylor series expansions
		double xy = x_dev*y_dev;
		double zz = z_dev*z_dev;
		double pq = xy - zz;
		double ptwgt = xy - 6.0*zz;
		double qtwgt = ptwgt + pq + pq;
		double f1 = 3.0*sum;
		double f2 = sumCoeff*(1.0 + ptwgt*(ptwgt*9.0/88.0 - z_dev*qtwgt*9.0/52.0 - 0.21428571428571427) + z_dev*(qtwgt / 6.0 + z_dev*(-pq*9.0/22.0 + z_dev*xy*3.0/26.0)));
		// Result = 3·sum + the series scaled by mean^(−3/2). RD(1, 1, 1): the loop stops at once
		// with sum 0 and f2 1, giving 1.
		return f1 + f2 / (mean*Math.sqrt(mean));
	}
}

// Carlson's symmetric elliptic integral of the first kind RF(x, y, z).
private static double ellintRf(double x, double y, double z) {
	// Requires non-negative arguments with at most one of them zero.
	if((x < 0.0) || (y < 0.0) || (z < 0.0)){
		throw new IllegalStateException();
	}else if(((x + y) == 0.0) || ((y + z) == 0.0) || ((z + x) == 0.0)){
		throw new IllegalStateException();
	}else{
		double lambda, sqrt_x, sqrt_y, sqrt_z;
		int numIter = 1; 
		double mean = 1.0;
		double x_dev = 0.0;
		double y_dev = 0.0;
		double z_dev = 0.0;
		double max_err = Math.pow(8.8818e-16, 1.0/6.0);
		while(true){
			mean = (x + y + z) / 3.0;
			x_dev = (mean - x) / mean;
			y_dev = (mean - y) / mean;
			z_dev = (mean - z) / mean;
			if(Math.max(Math.max(Math.abs(x_dev), Math.abs(y_dev)), Math.abs(z_dev)) < max_err ){
				break;
			}
			sqrt_x = Math.sqrt(x);
			sqrt_y = Math.sqrt(y);
			sqrt_z = Math.sqrt(z);
			lambda = sqrt_y*(sqrt_x + sqrt_z) + sqrt_z*sqrt_x;
			x = (x + lambda) / 4.0;
			y = (y + lambda) / 4.0;
			z = (z + lambda) / 4.0;
			numIter++;
			// Capped at 1000 passes. Here the last iterate is used without an exception.
			if(numIter >= 1000){
				break;
			}
		}
		//now do the Taylor series expansions
		double c_2 = (x_dev*y_dev) - (z_dev*z_dev);
		double c_3 = (x_dev*y_dev*z_dev);
		
		double integral = (1.0 + c_2*(c_2/24.0 - c_3*3.0/44.0 - 0.1) + c_3/14.0);
		
		// RF(1, 1, 1): mean 1 and all deviations 0, so the series is 1 and the result is 1.
		integral = integral / Math.sqrt(mean);
		
		return integral;
	}
}
}
