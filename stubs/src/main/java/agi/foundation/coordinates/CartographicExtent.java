// Stand-in for the absent core library's type agi.foundation.coordinates.CartographicExtent: only the members this library calls.
package agi.foundation.coordinates;

/**
 * A longitude/latitude box in radians. West greater than east means the box crosses the
 * antimeridian.
 */
public final class CartographicExtent {
    private final double m_west;
    private final double m_south;
    private final double m_east;
    private final double m_north;

    public CartographicExtent(double westLongitude, double southLatitude, double eastLongitude, double northLatitude) {
        m_west = westLongitude;
        m_south = southLatitude;
        m_east = eastLongitude;
        m_north = northLatitude;
    }

    public double getWestLongitude() {
        return m_west;
    }

    public double getSouthLatitude() {
        return m_south;
    }

    public double getEastLongitude() {
        return m_east;
    }

    public double getNorthLatitude() {
        return m_north;
    }
}
