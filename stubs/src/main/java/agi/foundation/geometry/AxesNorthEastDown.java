// Stand-in for the absent core library's type agi.foundation.geometry.AxesNorthEastDown: only the members this library calls.
// Simplified: the shape is taken as an ellipsoid of revolution (semimajor and semiminor axes) for the rates.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.Motion2;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import javax.annotation.Nonnull;

/**
 * Local axes at a point's geodetic position on a central body's shape: X north, Y east, Z down, defined in the
 * central body's fixed axes.
 */
public class AxesNorthEastDown extends Axes {
    private CentralBody m_centralBody;
    private Point m_point;

    /** Initializes north-east-down axes at the point's position on the central body. */
    public AxesNorthEastDown(CentralBody centralBody, Point point) {
        m_centralBody = centralBody;
        m_point = point;
    }

    private AxesNorthEastDown(@Nonnull AxesNorthEastDown existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
        m_centralBody = context.updateReference(existingInstance.m_centralBody);
        m_point = context.updateReference(existingInstance.m_point);
    }

    @Override
    public Object clone(@Nonnull CopyContext context) {
        return new AxesNorthEastDown(this, context);
    }

    @Override
    protected boolean checkForSameDefinition(Axes other) {
        if (!(other instanceof AxesNorthEastDown)) {
            return false;
        }
        AxesNorthEastDown axes = (AxesNorthEastDown) other;
        return areSameDefinition(m_centralBody, axes.m_centralBody) && areSameDefinition(m_point, axes.m_point);
    }

    @Override
    protected int computeCurrentDefinitionHashCode() {
        return HashCode.combine(super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_centralBody),
                getDefinitionHashCode(m_point));
    }

    @Override
    public void enumerateDependencies(@Nonnull DependencyEnumerator enumerator) {
        super.enumerateDependencies(enumerator);
        enumerator.enumerate(m_centralBody);
        enumerator.enumerate(m_point);
    }

    @Override
    public AxesEvaluator getEvaluator(@Nonnull EvaluatorGroup group) {
        ReferenceFrame fixedFrame = m_centralBody.getFixedFrame();
        return new Evaluator(group, GeometryTransformer.observePoint(m_point, fixedFrame, group),
                m_centralBody.getShape(), fixedFrame.getAxes());
    }

    private static final class Evaluator extends AxesEvaluator {
        private PointEvaluator m_pointEvaluator;
        private Ellipsoid m_shape;
        private Axes m_fixedAxes;
        private boolean m_isDisposed;

        Evaluator(@Nonnull EvaluatorGroup group, @Nonnull PointEvaluator pointEvaluator, @Nonnull Ellipsoid shape,
                @Nonnull Axes fixedAxes) {
            super(group);
            m_pointEvaluator = pointEvaluator;
            m_shape = shape;
            m_fixedAxes = fixedAxes;
        }

        private Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_pointEvaluator = existingInstance.m_pointEvaluator;
            m_shape = context.updateReference(existingInstance.m_shape);
            m_fixedAxes = context.updateReference(existingInstance.m_fixedAxes);
            updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new Evaluator(this, context);
        }

        @Override
        public void updateEvaluatorReferences(@Nonnull CopyContext context) {
            m_pointEvaluator = context.updateReference(m_pointEvaluator);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                m_pointEvaluator.close();
            }
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return m_pointEvaluator.isAvailable(date);
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return m_pointEvaluator.getAvailabilityIntervals(consideredIntervals);
        }

        @Override
        public boolean getIsTimeVarying() {
            return m_pointEvaluator.getIsTimeVarying();
        }

        @Override
        public boolean getIsThreadSafe() {
            return m_pointEvaluator.getIsThreadSafe();
        }

        @Override
        public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
            return createConstantDefinedIn(m_fixedAxes);
        }

        @Override
        public UnitQuaternion evaluate(@Nonnull JulianDate date) {
            return evaluate(date, 0).getValue();
        }

        @Override
        public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order) {
            int capped = AxesMotion.cappedOrder(order);
            Motion1<Cartesian> motion = m_pointEvaluator.evaluate(date, capped);
            Cartographic position = m_shape.cartesianToCartographic(motion.getValue());
            double sinLon = Math.sin(position.getLongitude());
            double cosLon = Math.cos(position.getLongitude());
            double sinLat = Math.sin(position.getLatitude());
            double cosLat = Math.cos(position.getLatitude());
            Cartesian north = new Cartesian(-sinLat * cosLon, -sinLat * sinLon, cosLat);
            Cartesian east = new Cartesian(-sinLon, cosLon, 0.0);
            Cartesian down = new Cartesian(-cosLat * cosLon, -cosLat * sinLon, -sinLat);
            UnitQuaternion rotation = AxesMotion.fromAxes(north, east);
            if (capped == 0) {
                return new AxesMotion(rotation).toMotion();
            }

            // Radii of curvature in the meridian (m) and in the prime vertical (n), shifted by the height.
            double a = m_shape.getSemimajorAxisLength();
            double b = m_shape.getSemiminorAxisLength();
            double e2 = 1.0 - (b * b) / (a * a);
            double w2 = 1.0 - e2 * sinLat * sinLat;
            double w = Math.sqrt(w2);
            double h = position.getHeight();
            double n = a / w + h;
            double m = a * (1.0 - e2) / (w2 * w) + h;
            double tanLat = sinLat / cosLat;

            Cartesian velocity = derivative(motion, 1);
            double vNorth = velocity.dot(north);
            double vEast = velocity.dot(east);
            double vDown = velocity.dot(down);
            // Transport rate: (lonRate cos(lat), -latRate, -lonRate sin(lat)) in north-east-down.
            double omegaNorth = vEast / n;
            double omegaEast = -vNorth / m;
            double omegaDown = -omegaNorth * tanLat;
            Cartesian angularVelocity = new Cartesian(omegaNorth, omegaEast, omegaDown);
            if (capped == 1) {
                return new AxesMotion(rotation, angularVelocity).toMotion();
            }

            Cartesian acceleration = derivative(motion, 2);
            // Rates of the north and east velocity components, which turn with the axes.
            double vNorthRate = acceleration.dot(north) + vEast * omegaDown - vDown * omegaEast;
            double vEastRate = acceleration.dot(east) - vNorth * omegaDown + vDown * omegaNorth;
            double latRate = vNorth / m;
            double heightRate = -vDown;
            double nRate = a * e2 * sinLat * cosLat / (w2 * w) * latRate + heightRate;
            double mRate = 3.0 * a * (1.0 - e2) * e2 * sinLat * cosLat / (w2 * w2 * w) * latRate + heightRate;
            double omegaNorthRate = (vEastRate - omegaNorth * nRate) / n;
            double omegaEastRate = -(vNorthRate + omegaEast * mRate) / m;
            double omegaDownRate = -(omegaNorthRate * tanLat + omegaNorth * latRate / (cosLat * cosLat));
            return new AxesMotion(rotation, angularVelocity,
                    new Cartesian(omegaNorthRate, omegaEastRate, omegaDownRate)).toMotion();
        }

        /** The derivative of the given order, or zero when the point does not give it. */
        private static Cartesian derivative(Motion1<Cartesian> motion, int index) {
            return motion.getOrder() >= index ? motion.get(index) : Cartesian.getZero();
        }
    }
}
