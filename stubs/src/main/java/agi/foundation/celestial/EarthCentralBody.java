// Stand-in for the absent core library's type agi.foundation.celestial.EarthCentralBody: only the members this library calls.
// Simplification: no geoid data, so mean sea level is the WGS84 ellipsoid surface itself (geoid undulation zero).
package agi.foundation.celestial;

import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import javax.annotation.Nonnull;

/** The Earth: the WGS84 ellipsoid in an Earth-fixed frame. */
public class EarthCentralBody extends CentralBody {
    private static final double WGS84_SEMIMAJOR_AXIS = 6378137.0;
    private static final double WGS84_FLATTENING = 1.0 / 298.257223563;

    private final Ellipsoid m_shape;
    private final ReferenceFrame m_fixedFrame;
    private final TerrainProvider m_meanSeaLevel;

    /** Created once, by {@link CentralBodiesFacet}. */
    EarthCentralBody() {
        double b = WGS84_SEMIMAJOR_AXIS * (1.0 - WGS84_FLATTENING);
        m_shape = new Ellipsoid(WGS84_SEMIMAJOR_AXIS, WGS84_SEMIMAJOR_AXIS, b);
        m_fixedFrame = new ReferenceFrame();
        m_meanSeaLevel = new EllipsoidTerrainProvider(m_shape, m_fixedFrame);
    }

    private EarthCentralBody(@Nonnull EarthCentralBody existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_shape = context.updateReference(existingInstance.m_shape);
        m_fixedFrame = context.updateReference(existingInstance.m_fixedFrame);
        m_meanSeaLevel = context.updateReference(existingInstance.m_meanSeaLevel);
    }

    @Override
    public Object clone(CopyContext context) {
        return new EarthCentralBody(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        if (!(other instanceof EarthCentralBody)) {
            return false;
        }
        EarthCentralBody o = (EarthCentralBody) other;
        return areSameDefinition(m_shape, o.m_shape)
            && areSameDefinition(m_fixedFrame, o.m_fixedFrame)
            && areSameDefinition(m_meanSeaLevel, o.m_meanSeaLevel);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return 31 * getDefinitionHashCode(m_shape) + getDefinitionHashCode(m_fixedFrame);
    }

    /** The WGS84 ellipsoid (a = 6378137 m, f = 1/298.257223563). */
    @Override
    public Ellipsoid getShape() {
        return m_shape;
    }

    /** The Earth-fixed frame (the same instance on every call). */
    @Override
    public ReferenceFrame getFixedFrame() {
        return m_fixedFrame;
    }

    /** Mean sea level: here the ellipsoid surface itself (geoid undulation zero). */
    public TerrainProvider getMeanSeaLevel() {
        return m_meanSeaLevel;
    }
}
