/*
 * Maps a latitude in radians to a projected coordinate and maps such a coordinate back, using two
 * static series in the eccentricity e that stop at e^12. Each method builds the even powers of e
 * by repeated multiplication and takes sines (and, for the inverse, cosines) of even multiples of
 * its argument. It then sums these with fixed rational coefficients. Zero or negative eccentricity
 * skips the series and returns the input, so in that case the two methods undo each other exactly.
 * No state is kept, so calls can come in any order.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;

@Deprecated
@Internal

public final class Mercator
{
	/**
	 * The private constructor keeps the class from being instantiated, since it only holds static
	 * methods.
	 */
	private Mercator()
	{
	}

	/**
	 * Latitude is in radians. A positive eccentricity takes the series, which stops after the e^12
	 * terms. Zero or negative eccentricity gives the latitude itself, the series' limit at e = 0.
	 * At latitude 0 every sine term is 0, so both branches give 0.
	 */
	public static double computeMercatorProjection(double eccentricity, double latitude)
	{
		// The constants are grouped by the term they scale. The s group multiplies the latitude
		// itself, c multiplies sin 2x, p sin 4x, h sin 6x, i sin 8x, j sin 10x and k sin 12x, and
		// each suffix gives the power of e.
		final double s0 = 1.0;
		final double s2 = 0.25;
		final double s4 = 3.0/64.0;
		final double s6 = 5.0/256.0;
		final double s8 = 175.0/16384.0;
		final double s10 = 441.0/65536.0;
		final double s12 = 4851.0/1048576.0;

		final double c2 = 3.0/8.0;
		final double c4 = 3.0/32.0;
		final double c6 = 45.0/1024.0;
		// The denominator 4096 is an int literal, but the double numerator makes the division
		// floating point, so no integer division happens.
		final double c8 = 105.0/4096;
		final double c10 = 2205.0/131072.0;
		final double c12 = 6237.0/524288.0;

		final double p4 = 15.0/256.0;
		final double p6 = 45.0/1024.0;
		final double p8 = 525.0/16384.0;
		final double p10 = 1575.0/65536.0;
		final double p12 = 155925.0/8388608.0;

		final double h6 = 35.0/3072.0;
		final double h8 = 175.0/12288.0;
		final double h10 = 3675.0/262144.0;
		final double h12 = 13475.0/1048576.0;

		final double i8 = 315.0/131072.0;
		final double i10 = 2205.0/524288.0;
		final double i12 = 43659.0/8388608.0;

		final double j10 = 693.0/1310720.0;
		final double j12 = 6237.0/5242880.0;

		final double k12 = 1001.0/8388608.0;

		// Only even powers appear, so the sign of eccentricity does not change these terms; the
		// branch below still sends any non-positive value to the spherical case.
		double e2 = eccentricity * eccentricity;
		double e4 = e2 * e2;
		double e6 = e4 * e2;
		double e8 = e6 * e2;
		double e10 = e8 * e2;
		double e12 = e10 * e2;

		// For e = 0.1 and latitude π/4, the leading terms give 0.9975·0.7854 − 0.00375·sin(π/2) ≈
		// 0.7797, and the e^4 and higher terms shift this by about 1e-5. These sines are computed
		// even when the spherical branch returns without them.
		double s2x = Math.sin(2.0 * latitude);
		double s4x = Math.sin(4.0 * latitude);
		double s6x = Math.sin(6.0 * latitude);
		double s8x = Math.sin(8.0 * latitude);
		double s10x = Math.sin(10.0 * latitude);
		double s12x = Math.sin(12.0 * latitude);

		// Series expansion in the eccentricity; on a sphere it reduces to the latitude.
		return eccentricity > 0.0
				? (s0 - s2 * e2 - s4 * e4 - s6 * e6 - s8 * e8 - s10 * e10 - s12 * e12) * latitude - (c2 * e2 + c4 * e4 + c6 * e6 + c8 * e8 + c10 * e10 + c12 * e12) * s2x + (p4 * e4 + p6 * e6 + p8 * e8 + p10 * e10 + p12 * e12) * s4x - (h6 * e6 + h8 * e8 + h10 * e10 + h12 * e12) * s6x + (i8 * e8 + i10 * e10 + i12 * e12) * s8x - (j10 * e10 + j12 * e12) * s10x + (k12 * e12) * s12x
				: latitude;
	}

	/**
	 * The spherical branch returns yCoord itself, undoing the forward spherical branch; y = 0
	 * gives 0. The series mixes powers of yCoord with its harmonics, up to e^12.
	 */
	public static double invertMercatorProjection(double eccentricity, double yCoord)
	{
		double e_2 = eccentricity * eccentricity;
		double e_4 = e_2 * e_2;
		double e_6 = e_4 * e_2;
		double e_8 = e_6 * e_2;
		double e_10 = e_8 * e_2;
		double e_12 = e_10 * e_2;

		// Powers of yCoord up to the fourth enter the harmonic coefficients, so unlike the forward
		// series the inverse is not linear in its argument inside each harmonic.
		double y2 = yCoord * yCoord;
		double y3 = y2 * yCoord;
		double y4 = y3 * yCoord;
		
		// Cosines run up to 10y and sines up to 12y; each cosine coefficient holds an odd power of
		// yCoord and each sine coefficient only even powers.
		double s2y = Math.sin(2.0 * yCoord);
		double c2y = Math.cos(2.0 * yCoord);
		double s4y = Math.sin(4.0 * yCoord);
		double c4y = Math.cos(4.0 * yCoord);
		double s6y = Math.sin(6.0 * yCoord);
		double c6y = Math.cos(6.0 * yCoord);
		double s8y = Math.sin(8.0 * yCoord);
		double c8y = Math.cos(8.0 * yCoord);
		double s10y = Math.sin(10.0 * yCoord);
		double c10y = Math.cos(10.0 * yCoord);
		double s12y = Math.sin(12.0 * yCoord);

		// Series expansion in the eccentricity; on a sphere it reduces to yCoord.
		return eccentricity > 0.0
                       ? yCoord + yCoord * e_2 / 4.0 + 7.0 * yCoord * e_4 / 64.0 + 15.0 * yCoord * e_6 / 256.0 + 579.0 * yCoord * e_8 / 16384.0 + 1515.0 * yCoord * e_10 / 65536.0 + 16837.0 * yCoord * e_12 / 1048576.0
                       + (3.0 * yCoord * e_4 / 16.0 + 45.0 * yCoord * e_6 / 256.0 - yCoord * (32.0 * y2 - 561.0) * e_8 / 4096.0 - yCoord * (232.0 * y2 - 1677.0) * e_10 / 16384.0 + yCoord * (399985.0 - 90560.0 * y2 + 512.0 * y4) * e_12 / 5242880.0) * c2y
                       + (21.0 * yCoord * e_6 / 256.0 + 483.0 * yCoord * e_8 / 4096.0 - yCoord * (224.0 * y2 - 1969.0) * e_10 / 16384.0 - yCoord * (33152.0 * y2 - 112599.0) * e_12 / 1048576.0) * c4y
                       + (151.0 * yCoord * e_8 / 4096.0 + 4681.0 * yCoord * e_10 / 65536.0 + 1479.0 * yCoord * e_12 / 16384.0 - 453.0 * y3 * e_12 / 32768.0) * c6y
                       + (1097.0 * yCoord * e_10 / 65536.0 + 42783.0 * yCoord * e_12 / 1048576.0) * c8y
                       + 8011.0 * yCoord * e_12 / 1048576.0 * c10y
                       + (3.0 * e_2 / 8.0 + 3.0 * e_4 / 16.0 + 213.0 * e_6 / 2048.0 - 3.0 * y2 * e_6 / 64.0 + 255.0 * e_8 / 4096.0 - 33.0 * y2 * e_8 / 512.0 + 20861.0 * e_10 / 524288.0 - 33.0 * y2 * e_10 / 512.0 + y4 * e_10 / 1024.0 + 28273.0 * e_12 / 1048576.0 - 471.0 * y2 * e_12 / 8192.0 + 9.0 * y4 * e_12 / 4096.0) * s2y
                       + (21.0 * e_4 / 256.0 + 21.0 * e_6 / 256.0 + 533.0 * e_8 / 8192.0 - 21.0 * y2 * e_8 / 512.0 + 197.0 * e_10 / 4096.0 - 315.0 * y2 * e_10 / 4096.0 + 584039.0 * e_12 / 16777216.0 - 12517.0 * y2 * e_12 / 131072.0 + 7.0 * y4 * e_12 / 2048.0) * s4y
                       + (151.0 * e_6 / 6144.0 + 151.0 * e_8 / 4096.0 + 5019.0 * e_10 / 131072.0 - 453.0 * y2 * e_10 / 16384.0 + 26965.0 * e_12 / 786432.0 - 8607.0 * y2 * e_12 / 131072.0) * s6y
                       + (1097.0 * e_8 / 131072.0 + 1097.0 * e_10 / 65536.0 + 225797.0 * e_12 / 10485760.0 - 1097.0 * y2 * e_12 / 65536.0) * s8y
                       + (8011.0 * e_10 / 2621440.0 + 8011.0 * e_12 / 1048576.0) * s10y
                       + 293393.0 * e_12 / 251658240.0 * s12y
                       : yCoord;
	}
}
