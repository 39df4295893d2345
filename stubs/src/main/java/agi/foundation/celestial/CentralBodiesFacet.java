// Stand-in for the absent core library's type agi.foundation.celestial.CentralBodiesFacet: only the members this library calls.
package agi.foundation.celestial;

import javax.annotation.Nonnull;

/** Gives access to the central bodies; a single shared facet and Earth serve every caller. */
public class CentralBodiesFacet {
    private static final CentralBodiesFacet s_instance = new CentralBodiesFacet();

    private final EarthCentralBody m_earth;

    private CentralBodiesFacet() {
        m_earth = new EarthCentralBody();
    }

    /** The shared facet. */
    @Nonnull
    public static CentralBodiesFacet getFromContext() {
        return s_instance;
    }

    /** The shared Earth. */
    @Nonnull
    public EarthCentralBody getEarth() {
        return m_earth;
    }
}
