// Stand-in for the absent core library's type agi.foundation.geometry.SpecifiedNodesEllipsoidSurfaceRegionBuilder: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidSurfaceRegion;
import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nonnull;

/**
 * Builds a surface region whose boundary runs through the given nodes in order and closes back
 * to the first, joining consecutive nodes with the chosen kind of curve.
 */
public class SpecifiedNodesEllipsoidSurfaceRegionBuilder {
    private final Ellipsoid m_shape;
    private final List<Cartographic> m_nodes;
    private final EllipsoidSurfaceRegionCurveConnectionType m_connectionType;

    public SpecifiedNodesEllipsoidSurfaceRegionBuilder(@Nonnull Ellipsoid shape, @Nonnull List<Cartographic> nodes,
                                                       @Nonnull EllipsoidSurfaceRegionCurveConnectionType connectionType) {
        if (shape == null || nodes == null || connectionType == null) {
            throw new IllegalArgumentException("The shape, nodes and connection type cannot be null.");
        }
        if (nodes.size() < 3) {
            throw new IllegalArgumentException("A surface region needs at least three nodes.");
        }
        m_shape = shape;
        m_nodes = new ArrayList<Cartographic>(nodes);
        m_connectionType = connectionType;
    }

    /** The region bounded by the curves through the nodes. */
    @Nonnull
    public EllipsoidSurfaceRegion getEllipsoidSurfaceRegion() {
        List<EllipsoidSurfaceCurve> boundary = new ArrayList<EllipsoidSurfaceCurve>(m_nodes.size());
        for (int i = 0; i < m_nodes.size(); ++i) {
            Cartographic from = m_nodes.get(i);
            Cartographic to = m_nodes.get((i + 1) % m_nodes.size());
            boundary.add(m_connectionType == EllipsoidSurfaceRegionCurveConnectionType.GEODESIC
                ? new EllipsoidGeodesic(m_shape, from, to)
                : new EllipsoidRhumbLine(m_shape, from, to));
        }
        return new EllipsoidSurfaceRegion(boundary);
    }
}
