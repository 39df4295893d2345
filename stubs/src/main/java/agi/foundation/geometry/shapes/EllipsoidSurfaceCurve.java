// Stand-in for the absent core library's type agi.foundation.geometry.shapes.EllipsoidSurfaceCurve: only the members this library calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;

/**
 * A curve on the surface of an ellipsoid, parameterized by surface distance from its initial
 * point. Angles are in radians, distances in metres; headings are clockwise from north.
 */
public abstract class EllipsoidSurfaceCurve {
    static final double TWO_PI = 2.0 * Math.PI;

    protected EllipsoidSurfaceCurve() {
    }

    /** The ellipsoid on whose surface the curve lies. */
    public abstract Ellipsoid getEllipsoid();

    /** The first point of the curve. */
    public abstract Cartographic getInitialPoint();

    /** The last point of the curve. */
    public abstract Cartographic getFinalPoint();

    /** The length of the curve along the surface. */
    public abstract double getSurfaceDistance();

    /** The surface point at the given distance from the initial point (height zero). */
    public abstract Cartographic interpolateUsingSurfaceDistance(double surfaceDistance);

    /** The surface point at the given fraction of the surface distance (height zero). */
    public abstract Cartographic interpolateUsingFraction(double fraction);

    /** The longitude/latitude box that holds the curve. */
    public abstract CartographicExtent computeCartographicExtent();

    /** The angle in (-pi, pi]. */
    static double wrapLongitude(double longitude) {
        double wrapped = Math.IEEEremainder(longitude, TWO_PI);
        return wrapped <= -Math.PI ? wrapped + TWO_PI : wrapped;
    }

    /**
     * The extent of a curve whose longitude runs monotonically from startLongitude through the
     * signed span, between the given latitude bounds.
     */
    static CartographicExtent extentFromSpan(double startLongitude, double longitudeSpan, double south, double north) {
        double width = Math.abs(longitudeSpan);
        if (width >= TWO_PI) {
            return new CartographicExtent(-Math.PI, south, Math.PI, north);
        }
        double west = wrapLongitude(longitudeSpan >= 0.0 ? startLongitude : startLongitude + longitudeSpan);
        double east = wrapLongitude(west + width);
        return new CartographicExtent(west, south, east, north);
    }
}
