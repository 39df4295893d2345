// Stand-in for the absent core library's type agi.foundation.terrain.EllipsoidTerrainProvider: only the members this library calls.
package agi.foundation.terrain;

import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Matrix3By3;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.ReferenceFrame;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import javax.annotation.Nonnull;

/** Terrain that is the surface of its ellipsoid: height, gradient and Hessian are zero. */
public class EllipsoidTerrainProvider extends TerrainProvider {
    /** Terrain on the Earth's ellipsoid, in the Earth's fixed frame. */
    public EllipsoidTerrainProvider() {
        this(earth().getShape(), earth().getFixedFrame());
    }

    /** Terrain on the given ellipsoid, whose fixed frame is given. */
    public EllipsoidTerrainProvider(Ellipsoid shape, ReferenceFrame shapeFixedFrame) {
        super(shape, shapeFixedFrame);
    }

    protected EllipsoidTerrainProvider(@Nonnull EllipsoidTerrainProvider existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    private static EarthCentralBody earth() {
        return CentralBodiesFacet.getFromContext().getEarth();
    }

    @Override
    public Object clone(CopyContext context) {
        return new EllipsoidTerrainProvider(this, context);
    }

    @Override
    public double getHeightRelativeToShape(double longitude, double latitude) {
        return 0.0;
    }

    @Nonnull
    @Override
    public Cartesian getGradient(double longitude, double latitude) {
        return Cartesian.getZero();
    }

    @Nonnull
    @Override
    public Matrix3By3 getHessian(double longitude, double latitude) {
        return new Matrix3By3(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
    }

    @Nonnull
    @Override
    public UnitCartesian getNormal(double longitude, double latitude) {
        return Ellipsoid.surfaceNormal(longitude, latitude);
    }

    /** Equal to another ellipsoid terrain on an ellipsoid of the same size in a frame of the same definition. */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        EllipsoidTerrainProvider other = (EllipsoidTerrainProvider) obj;
        Ellipsoid shape = getShape();
        Ellipsoid otherShape = other.getShape();
        boolean sameShape = shape == otherShape || (shape != null && otherShape != null
            && shape.getSemimajorAxisLength() == otherShape.getSemimajorAxisLength()
            && shape.getSemiminorAxisLength() == otherShape.getSemiminorAxisLength());
        ReferenceFrame frame = getShapeFixedFrame();
        ReferenceFrame otherFrame = other.getShapeFixedFrame();
        return sameShape && (frame == otherFrame || (frame != null && frame.isSameDefinition(otherFrame)));
    }

    @Override
    public int hashCode() {
        Ellipsoid shape = getShape();
        int hash = shape == null ? 0
            : 31 * Double.hashCode(shape.getSemimajorAxisLength()) + Double.hashCode(shape.getSemiminorAxisLength());
        ReferenceFrame frame = getShapeFixedFrame();
        return 31 * hash + (frame == null ? 0 : frame.getDefinitionHashCode());
    }
}
