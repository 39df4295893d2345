// Stand-in for the absent core library's type agi.foundation.geometry.EllipsoidSurfaceRegionCurveConnectionType: only the members this library calls.
package agi.foundation.geometry;

/** How consecutive boundary nodes of a surface region are joined. */
public enum EllipsoidSurfaceRegionCurveConnectionType {
    /** By rhumb lines (constant heading). */
    RHUMB_LINE,
    /** By geodesics (shortest paths). */
    GEODESIC
}
