// Stand-in for the absent core library's type agi.foundation.geometry.shapes.EllipsoidSurfaceRegion: only the members this library calls.
package agi.foundation.geometry.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nonnull;

/** A region of an ellipsoid's surface enclosed by a closed boundary of surface curves. */
public class EllipsoidSurfaceRegion {
    private final List<EllipsoidSurfaceCurve> m_boundary;

    /** Creates the region enclosed by the given curves, which run end to end and close. */
    public EllipsoidSurfaceRegion(@Nonnull List<EllipsoidSurfaceCurve> boundary) {
        m_boundary = Collections.unmodifiableList(new ArrayList<EllipsoidSurfaceCurve>(boundary));
    }

    /** The boundary curves in order. */
    @Nonnull
    public List<EllipsoidSurfaceCurve> getBoundary() {
        return m_boundary;
    }
}
