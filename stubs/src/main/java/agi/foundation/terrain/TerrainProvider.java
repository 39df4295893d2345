// Stand-in for the absent core library's type agi.foundation.terrain.TerrainProvider: only the members this library calls.
package agi.foundation.terrain;

import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import javax.annotation.Nonnull;

/**
 * A terrain surface given as heights above an ellipsoid. The gradient and Hessian are those of
 * the negated terrain height h(p) = height at the geodetic foot of the fixed-frame point p, so
 * that -gradient·v is the terrain height rate along a surface velocity v; the base class finds
 * them by central finite differences of {@link #getHeightRelativeToShape}.
 */
public abstract class TerrainProvider extends DefinitionalObject {
    private static final double GRADIENT_STEP = 1.0;
    private static final double HESSIAN_STEP = 10.0;

    private Ellipsoid m_shape;
    private ReferenceFrame m_shapeFixedFrame;

    /** Initializes a terrain over the given shape, whose fixed frame is given. */
    protected TerrainProvider(Ellipsoid shape, ReferenceFrame shapeFixedFrame) {
        m_shape = shape;
        m_shapeFixedFrame = shapeFixedFrame;
    }

    /** Initializes a copy of another terrain provider. */
    protected TerrainProvider(@Nonnull TerrainProvider existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_shape = context.updateReference(existingInstance.m_shape);
        m_shapeFixedFrame = context.updateReference(existingInstance.m_shapeFixedFrame);
    }

    @Override
    protected boolean checkForSameDefinition(DefinitionalObject other) {
        if (!(other instanceof TerrainProvider)) {
            return false;
        }
        TerrainProvider o = (TerrainProvider) other;
        return areSameDefinition(m_shape, o.m_shape) && areSameDefinition(m_shapeFixedFrame, o.m_shapeFixedFrame);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return 31 * getDefinitionHashCode(m_shape) + getDefinitionHashCode(m_shapeFixedFrame);
    }

    /** The ellipsoid the heights are measured from. */
    public Ellipsoid getShape() {
        return m_shape;
    }

    /** The fixed frame of the shape. */
    public ReferenceFrame getShapeFixedFrame() {
        return m_shapeFixedFrame;
    }

    /** The terrain height above the shape at the given longitude and latitude (radians); may be NaN. */
    public abstract double getHeightRelativeToShape(double longitude, double latitude);

    /**
     * Minus the fixed-frame gradient of the terrain height at the surface point of the given
     * longitude and latitude: the terrain height rate along a surface velocity v is -gradient·v.
     */
    @Nonnull
    public Cartesian getGradient(double longitude, double latitude) {
        return negatedHeightGradient(m_shape.cartographicToCartesian(longitude, latitude));
    }

    /**
     * Minus the fixed-frame Hessian of the terrain height at the surface point of the given
     * longitude and latitude: the second height rate is -(v·H v) - gradient·a.
     */
    @Nonnull
    public Matrix3By3 getHessian(double longitude, double latitude) {
        Cartesian p = m_shape.cartographicToCartesian(longitude, latitude);
        double d = HESSIAN_STEP;
        double centre = heightAt(p, 0, 0, d);
        double[][] h = new double[3][3];
        for (int i = 0; i < 3; ++i) {
            double plus = heightAt(p, i, 1, d);
            double minus = heightAt(p, i, -1, d);
            h[i][i] = -(plus - 2.0 * centre + minus) / (d * d);
            for (int j = 0; j < i; ++j) {
                double pp = heightAt2(p, i, 1, j, 1, d);
                double pm = heightAt2(p, i, 1, j, -1, d);
                double mp = heightAt2(p, i, -1, j, 1, d);
                double mm = heightAt2(p, i, -1, j, -1, d);
                h[i][j] = -(pp - pm - mp + mm) / (4.0 * d * d);
                h[j][i] = h[i][j];
            }
        }
        return new Matrix3By3(h[0][0], h[0][1], h[0][2], h[1][0], h[1][1], h[1][2], h[2][0], h[2][1], h[2][2]);
    }

    /** The unit normal of the terrain surface at the given longitude and latitude. */
    @Nonnull
    public UnitCartesian getNormal(double longitude, double latitude) {
        double height = getHeightRelativeToShape(longitude, latitude);
        Cartesian onTerrain = m_shape.cartographicToCartesian(new Cartographic(longitude, latitude, height));
        // The terrain is the zero set of (geodetic height - terrain height), whose gradient is the
        // ellipsoid normal plus the negated terrain-height gradient.
        return Cartesian.add(Cartesian.toCartesian(Ellipsoid.surfaceNormal(longitude, latitude)), negatedHeightGradient(onTerrain)).normalize();
    }

    private Cartesian negatedHeightGradient(Cartesian p) {
        double d = GRADIENT_STEP;
        double[] g = new double[3];
        for (int i = 0; i < 3; ++i) {
            g[i] = -(heightAt(p, i, 1, d) - heightAt(p, i, -1, d)) / (2.0 * d);
        }
        return new Cartesian(g[0], g[1], g[2]);
    }

    /** Terrain height under p displaced by sign * step along one axis. */
    private double heightAt(Cartesian p, int axis, int sign, double step) {
        return heightAt2(p, axis, sign, axis, 0, step);
    }

    /** Terrain height under p displaced by step along two axes with the given signs. */
    private double heightAt2(Cartesian p, int axis1, int sign1, int axis2, int sign2, double step) {
        double[] c = { p.getX(), p.getY(), p.getZ() };
        c[axis1] += sign1 * step;
        c[axis2] += sign2 * step;
        Cartographic foot = m_shape.cartesianToCartographic(new Cartesian(c[0], c[1], c[2]));
        return getHeightRelativeToShape(foot.getLongitude(), foot.getLatitude());
    }
}
