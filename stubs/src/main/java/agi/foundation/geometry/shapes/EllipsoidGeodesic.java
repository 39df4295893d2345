// Stand-in for the absent core library's type agi.foundation.geometry.shapes.EllipsoidGeodesic: only the members this library calls.
package agi.foundation.geometry.shapes;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import javax.annotation.Nonnull;
import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicLine;
import net.sf.geographiclib.GeodesicMask;

/**
 * The geodesic (shortest surface path) between two points, or from a point along a heading for
 * a distance. Headings are azimuths in radians clockwise from north; points computed along the
 * curve have height zero. The geodesic problems are solved by GeographicLib.
 */
public class EllipsoidGeodesic extends EllipsoidSurfaceCurve {
    private static final int LINE_CAPS = GeodesicMask.STANDARD | GeodesicMask.DISTANCE_IN;

    private final Ellipsoid m_ellipsoid;
    private final Cartographic m_initialPoint;
    private final Cartographic m_finalPoint;
    private final double m_initialHeading;
    private final double m_finalHeading;
    private final double m_surfaceDistance;
    private final GeodesicLine m_line;

    /** The geodesic from the initial point to the final point (inverse problem). */
    public EllipsoidGeodesic(@Nonnull Ellipsoid ellipsoid, @Nonnull Cartographic initialPoint, @Nonnull Cartographic finalPoint) {
        m_ellipsoid = ellipsoid;
        m_initialPoint = initialPoint;
        m_finalPoint = finalPoint;
        Geodesic geodesic = ellipsoid.geodesic();
        GeodesicData data = geodesic.Inverse(Math.toDegrees(initialPoint.getLatitude()), Math.toDegrees(initialPoint.getLongitude()),
                                             Math.toDegrees(finalPoint.getLatitude()), Math.toDegrees(finalPoint.getLongitude()),
                                             GeodesicMask.STANDARD);
        m_initialHeading = Math.toRadians(data.azi1);
        m_finalHeading = Math.toRadians(data.azi2);
        m_surfaceDistance = data.s12;
        m_line = geodesic.Line(data.lat1, data.lon1, data.azi1, LINE_CAPS);
    }

    /** The geodesic leaving the initial point at the given heading for the given distance (direct problem). */
    public EllipsoidGeodesic(@Nonnull Ellipsoid ellipsoid, @Nonnull Cartographic initialPoint, double heading, double surfaceDistance) {
        m_ellipsoid = ellipsoid;
        m_initialPoint = initialPoint;
        m_initialHeading = heading;
        m_surfaceDistance = surfaceDistance;
        m_line = ellipsoid.geodesic().Line(Math.toDegrees(initialPoint.getLatitude()), Math.toDegrees(initialPoint.getLongitude()),
                                           Math.toDegrees(heading), LINE_CAPS);
        GeodesicData end = m_line.Position(surfaceDistance, GeodesicMask.STANDARD);
        m_finalPoint = new Cartographic(Math.toRadians(end.lon2), Math.toRadians(end.lat2), 0.0);
        m_finalHeading = Math.toRadians(end.azi2);
    }

    @Override
    public Ellipsoid getEllipsoid() {
        return m_ellipsoid;
    }

    @Override
    public Cartographic getInitialPoint() {
        return m_initialPoint;
    }

    @Override
    public Cartographic getFinalPoint() {
        return m_finalPoint;
    }

    /** The heading at the initial point. */
    public double getInitialHeading() {
        return m_initialHeading;
    }

    /** The heading at the final point. */
    public double getFinalHeading() {
        return m_finalHeading;
    }

    @Override
    public double getSurfaceDistance() {
        return m_surfaceDistance;
    }

    @Override
    public Cartographic interpolateUsingSurfaceDistance(double surfaceDistance) {
        GeodesicData data = m_line.Position(surfaceDistance, GeodesicMask.LATITUDE | GeodesicMask.LONGITUDE);
        return new Cartographic(Math.toRadians(data.lon2), Math.toRadians(data.lat2), 0.0);
    }

    @Override
    public Cartographic interpolateUsingFraction(double fraction) {
        return interpolateUsingSurfaceDistance(fraction * m_surfaceDistance);
    }

    /**
     * The heading of the geodesic at the point of it (extended beyond its ends if need be)
     * nearest the given point; for a point on the curve, the heading there.
     */
    public double heading(@Nonnull Cartographic point) {
        Geodesic geodesic = m_ellipsoid.geodesic();
        double lat = Math.toDegrees(point.getLatitude());
        double lon = Math.toDegrees(point.getLongitude());
        double lineAzimuth = Math.toRadians(m_line.Azimuth());
        GeodesicData fromStart = geodesic.Inverse(m_line.Latitude(), m_line.Longitude(), lat, lon, GeodesicMask.STANDARD);
        double s = fromStart.s12 * Math.cos(Math.toRadians(fromStart.azi1) - lineAzimuth);
        GeodesicData onLine = m_line.Position(s, GeodesicMask.STANDARD);
        for (int i = 0; i < 30; ++i) {
            GeodesicData toPoint = geodesic.Inverse(onLine.lat2, onLine.lon2, lat, lon, GeodesicMask.STANDARD);
            if (toPoint.s12 < 1e-9) {
                break;
            }
            // Along-track offset of the point from the foot of the current guess.
            double step = toPoint.s12 * Math.cos(Math.toRadians(toPoint.azi1 - onLine.azi2));
            s += step;
            onLine = m_line.Position(s, GeodesicMask.STANDARD);
            if (Math.abs(step) < 1e-9) {
                break;
            }
        }
        return Math.toRadians(onLine.azi2);
    }

    @Override
    public CartographicExtent computeCartographicExtent() {
        GeodesicData end = m_line.Position(m_surfaceDistance, GeodesicMask.STANDARD | GeodesicMask.LONG_UNROLL);
        double south = Math.min(m_line.Latitude(), end.lat2);
        double north = Math.max(m_line.Latitude(), end.lat2);
        // Interior latitude extremes lie where the heading is due east or west (cos(azimuth) = 0).
        int samples = 16 + (int) Math.min(4096.0, Math.abs(m_surfaceDistance) / 50000.0);
        double previousS = 0.0;
        double previousCos = Math.cos(Math.toRadians(m_line.Azimuth()));
        for (int i = 1; i <= samples; ++i) {
            double s = m_surfaceDistance * i / samples;
            double cos = Math.cos(Math.toRadians(m_line.Position(s, GeodesicMask.AZIMUTH).azi2));
            if ((previousCos > 0.0 && cos < 0.0) || (previousCos < 0.0 && cos > 0.0)) {
                double low = previousS;
                double high = s;
                for (int k = 0; k < 60; ++k) {
                    double mid = 0.5 * (low + high);
                    double midCos = Math.cos(Math.toRadians(m_line.Position(mid, GeodesicMask.AZIMUTH).azi2));
                    if ((midCos > 0.0) == (previousCos > 0.0)) {
                        low = mid;
                    } else {
                        high = mid;
                    }
                }
                double extremeLatitude = m_line.Position(0.5 * (low + high), GeodesicMask.LATITUDE).lat2;
                south = Math.min(south, extremeLatitude);
                north = Math.max(north, extremeLatitude);
            }
            previousS = s;
            previousCos = cos;
        }
        double longitudeSpan = Math.toRadians(end.lon2 - m_line.Longitude());
        return extentFromSpan(Math.toRadians(m_line.Longitude()), longitudeSpan, Math.toRadians(south), Math.toRadians(north));
    }
}
