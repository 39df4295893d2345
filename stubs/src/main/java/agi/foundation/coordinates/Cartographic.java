// Stand-in for the absent core library's type agi.foundation.coordinates.Cartographic: only the members this library calls.
package agi.foundation.coordinates;

import javax.annotation.Nonnull;

/** An immutable geodetic position: longitude and latitude in radians, height in metres. */
public final class Cartographic {
    private static final double TWO_PI = 2.0 * Math.PI;

    private final double m_longitude;
    private final double m_latitude;
    private final double m_height;

    /** The position (0, 0, 0). */
    public Cartographic() {
        this(0.0, 0.0, 0.0);
    }

    public Cartographic(double longitude, double latitude, double height) {
        m_longitude = longitude;
        m_latitude = latitude;
        m_height = height;
    }

    public double getLongitude() {
        return m_longitude;
    }

    public double getLatitude() {
        return m_latitude;
    }

    public double getHeight() {
        return m_height;
    }

    /** True when the components are equal (longitudes compared modulo 2 pi). */
    public boolean isEquivalent(@Nonnull Cartographic other) {
        return isEquivalent(other, 0.0);
    }

    /**
     * True when longitude, latitude and height each differ by at most epsilon (longitudes
     * compared modulo 2 pi).
     */
    public boolean isEquivalent(@Nonnull Cartographic other, double epsilon) {
        return Math.abs(Math.IEEEremainder(m_longitude - other.m_longitude, TWO_PI)) <= epsilon
            && Math.abs(m_latitude - other.m_latitude) <= epsilon
            && Math.abs(m_height - other.m_height) <= epsilon;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Cartographic)) {
            return false;
        }
        Cartographic other = (Cartographic) obj;
        return m_longitude == other.m_longitude && m_latitude == other.m_latitude && m_height == other.m_height;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * Double.hashCode(m_longitude + 0.0) + Double.hashCode(m_latitude + 0.0))
            + Double.hashCode(m_height + 0.0);
    }
}
