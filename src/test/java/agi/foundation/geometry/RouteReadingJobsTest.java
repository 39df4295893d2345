package agi.foundation.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.CartographicExtent;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.routedesign.CircularHoldProcedure;
import agi.foundation.routedesign.ClosedTurnDirection;
import agi.foundation.routedesign.InscribedTurnProcedure;
import agi.foundation.routedesign.LicensedTestExtension;
import agi.foundation.routedesign.PropagatedRoute;
import agi.foundation.routedesign.RouteHeightReference;
import agi.foundation.routedesign.RoutePropagator;
import agi.foundation.routedesign.StationaryHoldProcedure;
import agi.foundation.routedesign.TurnAfterWaypointProcedure;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Jobs J22-J28: reading a propagated route. Most tests use one route: from A (1000 m) climbing to B (2000 m),
 * a right turn after B (radius 2000 m) and a level leg to C, at 100 m/s. Heights are above the ellipsoid.
 */
@ExtendWith(LicensedTestExtension.class)
class RouteReadingJobsTest {
    /**
     * With RADIUS this gives a turn rate v/r = 0.05 rad/s and a bank of atan(v^2/(r g)) =
     * atan(10000/19613) ≈ 0.47 rad.
     */
    private static final double SPEED = 100.0;
    private static final double RADIUS = 2000.0;
    private static final double GRAVITY = 9.80665;
    /**
     * In rad/s: the bank difference over 1 s is compared with it.
     */
    private static final double ROLL_RATE = 0.1;
    private static final JulianDate T0 = new JulianDate(2451545, 0.0);
    private static final Cartographic A = new Cartographic(Math.toRadians(-75.0), Math.toRadians(40.0), 1000.0);
    private static final Cartographic B = new Cartographic(Math.toRadians(-74.8), Math.toRadians(40.1), 2000.0);
    private static final Cartographic C = new Cartographic(Math.toRadians(-74.6), Math.toRadians(40.0), 2000.0);

    private final EarthCentralBody m_earth = CentralBodiesFacet.getFromContext().getEarth();
    private final Ellipsoid m_shape = m_earth.getShape();

    @Test
    void positionVelocityAndAccelerationAreThoseOfTheFixedFramePath() {
        PropagatedRoute route = route();
        PointEvaluator point = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());

        assertEquals(0.0, distance(m_shape.cartographicToCartesian(A), point.evaluate(route.getStart())), 1e-3);
        assertEquals(0.0, distance(m_shape.cartographicToCartesian(C), point.evaluate(route.getStop())), 1e-3);
        // On the climb, in the turn and on the level leg: velocity and acceleration match central differences of
        // the positions and velocities (the 0.01 s step leaves errors below 1e-5).
        for (double seconds : new double[] { 100.0, 216.0, 300.0 }) {
            JulianDate t = route.getStart().addSeconds(seconds);
            // Only the centre sample needs order 2; the neighbours need order 1, because their
            // velocities give the acceleration by difference.
            Motion1<Cartesian> motion = point.evaluate(t, 2);
            Motion1<Cartesian> before = point.evaluate(t.addSeconds(-0.01), 1);
            Motion1<Cartesian> after = point.evaluate(t.addSeconds(0.01), 1);
            Cartesian velocity = Cartesian.divide(Cartesian.subtract(after.getValue(), before.getValue()), 0.02);
            Cartesian acceleration = Cartesian.divide(Cartesian.subtract(after.getFirstDerivative(), before.getFirstDerivative()), 0.02);
            assertEquals(0.0, distance(velocity, motion.getFirstDerivative()), 1e-4, "velocity at " + seconds);
            // On straight legs the acceleration is only the curvature of the Earth, about 2e-3 m/s^2.
            assertEquals(0.0, distance(acceleration, motion.getSecondDerivative()), 1e-5, "acceleration at " + seconds);
        }

        // Availability is exactly the closed span from start to stop; 1 s outside either end is
        // not available.
        assertTrue(point.isAvailable(route.getStart()) && point.isAvailable(route.getStop()));
        assertFalse(point.isAvailable(route.getStart().addSeconds(-1.0)));
        assertFalse(point.isAvailable(route.getStop().addSeconds(1.0)));
    }

    @Test
    void cartographicPositionGivesLongitudeLatitudeAndHeightAboveTheChosenSurface() {
        PropagatedRoute route = route();
        CartographicReader reader = new CartographicReader(route);
        PointEvaluator point = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());

        // On the level leg after the turn the vehicle flies straight at C at 2000 m: the rhumb distance left to C
        // is the speed times the time left.
        JulianDate t = route.getStop().addSeconds(-100.0);
        Cartographic position = reader.aboveEllipsoid(t);
        assertEquals(2000.0, position.getHeight(), 1e-6);
        // 100 m/s for the last 100 s leaves 10000 m of rhumb distance to C.
        assertEquals(SPEED * 100.0, new EllipsoidRhumbLine(m_shape, position, C).getSurfaceDistance(), 1e-3);
        Cartographic fromPoint = m_shape.cartesianToCartographic(point.evaluate(t));
        // 1e-12 rad is about 6 micrometres on the ground.
        assertEquals(fromPoint.getLongitude(), position.getLongitude(), 1e-12);
        assertEquals(fromPoint.getLatitude(), position.getLatitude(), 1e-12);
        assertEquals(fromPoint.getHeight(), position.getHeight(), 1e-6);

        // Over a sloping terrain the height is measured from the terrain.
        Cartographic aboveTerrain = reader.aboveTerrain(t, new SlopingTerrain(m_earth));
        // A different height reference changes only the height; longitude and latitude stay the
        // same.
        assertEquals(position.getLongitude(), aboveTerrain.getLongitude(), 1e-12);
        assertEquals(position.getLatitude(), aboveTerrain.getLatitude(), 1e-12);
        assertEquals(2000.0 - SlopingTerrain.heightAt(position.getLatitude()), aboveTerrain.getHeight(), 1e-3);
    }

    @Test
    void scalarsGiveHeadingHeightAndSpeedsWithTheirRates() {
        PropagatedRoute route = route();
        // The 2000 m height checks below rely on this surface lying at the ellipsoid.
        TerrainProvider ellipsoid = m_earth.getMeanSeaLevel();
        ScalarEvaluator heading = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        ScalarEvaluator surfaceSpeed = new ScalarRouteSurfaceSpeed(route).getEvaluator(new EvaluatorGroup());
        ScalarEvaluator totalSpeed = new ScalarRouteTotalSpeed(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        CartographicReader positions = new CartographicReader(route);

        // Climb: the height rate and surface speed are the rates of change of height and of distance along the
        // rhumb line from A; the total speed combines them and is the procedures' speed.
        JulianDate climb = route.getStart().addSeconds(100.0);
        Motion1<Double> h = height.evaluate(climb, 2);
        double heightRate = (height.evaluate(climb.addSeconds(0.5)) - height.evaluate(climb.addSeconds(-0.5))) / 1.0;
        double groundRate = (new EllipsoidRhumbLine(m_shape, A, positions.aboveEllipsoid(climb.addSeconds(0.5))).getSurfaceDistance()
                - new EllipsoidRhumbLine(m_shape, A, positions.aboveEllipsoid(climb.addSeconds(-0.5))).getSurfaceDistance()) / 1.0;
        assertTrue(h.getFirstDerivative() > 1.0, "climbing");
        assertEquals(heightRate, h.getFirstDerivative(), 1e-6);
        assertEquals(groundRate, surfaceSpeed.evaluate(climb, 1).getValue(), 1e-6);
        assertEquals(0.0, surfaceSpeed.evaluate(climb, 1).getFirstDerivative(), 1e-9);
        assertEquals(SPEED, totalSpeed.evaluate(climb), 1e-9);
        assertEquals(Math.hypot(groundRate, heightRate), totalSpeed.evaluate(climb), 1e-6);
        assertEquals(new EllipsoidRhumbLine(m_shape, A, B).getHeading(), heading.evaluate(climb), 1e-8);

        // Turn: the heading turns right at v/r. A turn is a plane section of the ellipsoid, an ellipse whose
        // curvature strays a few tenths of a percent from 1/r.
        JulianDate turn = route.getStart().addSeconds(216.0);
        Motion1<Double> headingMotion = heading.evaluate(turn, 2);
        // v/r = 100 / 2000 = 0.05 rad/s. The 2e-4 tolerance is 0.4 % of that, which covers the
        // ellipse's curvature.
        assertEquals(SPEED / RADIUS, headingMotion.getFirstDerivative(), 2e-4);
        assertEquals(heading.evaluate(turn.addSeconds(0.5)) - heading.evaluate(turn.addSeconds(-0.5)), headingMotion.getFirstDerivative(), 1e-6);

        // Level leg: constant height and heading straight at C, at the full speed over the surface.
        JulianDate level = route.getStop().addSeconds(-100.0);
        assertEquals(2000.0, height.evaluate(level), 1e-6);
        assertEquals(0.0, height.evaluate(level, 1).getFirstDerivative(), 1e-9);
        assertEquals(new EllipsoidRhumbLine(m_shape, positions.aboveEllipsoid(level), C).getHeading(), heading.evaluate(level), 1e-8);
        assertEquals(0.0, heading.evaluate(level, 1).getFirstDerivative(), 1e-9);
        assertEquals(SPEED, surfaceSpeed.evaluate(level), 1e-9);
        assertEquals(SPEED, totalSpeed.evaluate(level), 1e-9);
    }

    @Test
    void axesAlongTerrainPointAlongTheVelocityWithZIntoTheTerrain() {
        SlopingTerrain terrain = new SlopingTerrain(m_earth);

        // Moving: X along the velocity, Z in the plane of X and the terrain normal, pointing into the terrain.
        PropagatedRoute route = route();
        Point point = route.createPointFromRoute();
        JulianDate t = route.getStop().addSeconds(-100.0);
        Cartesian velocity = point.getEvaluator(new EvaluatorGroup()).evaluate(t, 1).getFirstDerivative();
        Cartesian[] axes = axesOf(new AxesAlongTerrain(point, terrain).getEvaluator(new EvaluatorGroup()).evaluate(t));
        Cartesian normal = SlopingTerrain.normalAt(m_shape.cartesianToCartographic(point.getEvaluator(new EvaluatorGroup()).evaluate(t)));
        assertEquals(0.0, distance(axes[0], Cartesian.divide(velocity, velocity.getMagnitude())), 1e-9);
        // A Y axis perpendicular to the normal puts Z in the plane of X and the normal.
        assertEquals(0.0, axes[1].dot(normal), 1e-6);
        // A dot product below -0.99 keeps Z within about 8 degrees of straight into the terrain.
        assertTrue(axes[2].dot(normal) < -0.99);

        // At rest (a stationary hold), X points north.
        PropagatedRoute hold = holdRoute();
        Point holdPoint = hold.createPointFromRoute();
        // The 10 km leg to the hold slows to rest, so it takes 2·d/v = 2·10000/100 = 200 s. The 60
        // s wait then runs from 200 s to 260 s, and 230 s is its middle.
        JulianDate during = hold.getStart().addSeconds(230.0);
        Cartographic where = m_shape.cartesianToCartographic(holdPoint.getEvaluator(new EvaluatorGroup()).evaluate(during));
        double lon = where.getLongitude();
        double lat = where.getLatitude();
        Cartesian north = new Cartesian(-Math.sin(lat) * Math.cos(lon), -Math.sin(lat) * Math.sin(lon), Math.cos(lat));
        Cartesian[] atRest = axesOf(new AxesAlongTerrain(holdPoint, terrain).getEvaluator(new EvaluatorGroup()).evaluate(during));
        assertEquals(0.0, holdPoint.getEvaluator(new EvaluatorGroup()).evaluate(during, 1).getFirstDerivative().getMagnitude(), 1e-9);
        // At rest there is no velocity to take X from, so X falls back to local north.
        assertEquals(0.0, distance(north, atRest[0]), 1e-9);
        assertTrue(atRest[2].dot(SlopingTerrain.normalAt(where)) < -0.99);
    }

    @Test
    void bankAngleIsZeroInStraightFlightAndBalancesTheTurn() {
        PropagatedRoute route = route();
        AxesEvaluator bank = new AxesFromBankAngle(route, GRAVITY, ROLL_RATE).getEvaluator(new EvaluatorGroup());

        // Straight and level: no bank (a rhumb line curves slightly on the ellipsoid, about 1e-4 rad here).
        assertEquals(0.0, bankOf(bank.evaluate(route.getStop().addSeconds(-100.0))), 5e-4);
        // Steady right turn: banked right by atan(v^2 / (r g)); the turn's curvature is good to a few tenths of a
        // percent (see the scalars' test), about 1e-3 rad of bank.
        assertEquals(Math.atan(SPEED * SPEED / (RADIUS * GRAVITY)), bankOf(bank.evaluate(route.getStart().addSeconds(216.0))), 2e-3);
        // The roll into the turn, at the special time where the turn begins, runs at the roll rate.
        JulianDate turnStart = route.getSpecialTimes().get(1);
        // The difference over one second equals the roll rate only if the roll is under way for
        // the whole second either side, so the roll must straddle the special time rather than
        // begin at it. The full bank of about 0.47 rad takes about 4.7 s at 0.1 rad/s.
        assertEquals(ROLL_RATE, bankOf(bank.evaluate(turnStart.addSeconds(0.5))) - bankOf(bank.evaluate(turnStart.addSeconds(-0.5))), 1e-4);

        // A maximum roll rate below the one the rolls need is refused.
        AxesFromBankAngle limited = new AxesFromBankAngle(route, GRAVITY, ROLL_RATE);
        limited.setMaximumRollRate(ROLL_RATE / 2.0);
        // The refusal comes when the evaluator is built, not when the setter is called.
        assertThrows(IllegalStateException.class, () -> limited.getEvaluator(new EvaluatorGroup()));
    }

    @Test
    void specialTimesEndOnceAtTheStopSoAMaximumRollRateAboveTheRollRateHolds() {
        // The segments' durations, added one at a time, miss the stop by 7e-12 s on this route.
        PropagatedRoute route = new RoutePropagator(
                new TurnAfterWaypointProcedure(new Cartographic(Math.toRadians(20.0), Math.toRadians(40.0), 1500.0), 3000.0, 120.0),
                new TurnAfterWaypointProcedure(new Cartographic(Math.toRadians(20.7), Math.toRadians(40.3), 3000.0), 3000.0, 120.0),
                new TurnAfterWaypointProcedure(new Cartographic(Math.toRadians(21.4), Math.toRadians(40.1), 3000.0), 3000.0, 120.0),
                new TurnAfterWaypointProcedure(new Cartographic(Math.toRadians(22.0), Math.toRadians(40.45), 2000.0), 3000.0, 120.0))
                .propagateFromTime(new JulianDate(2460310, 43200.0));
        List<JulianDate> times = route.getSpecialTimes();
        // Successive special times must be more than 1e-8 s apart, so no near-duplicate is left
        // beside the stop.
        for (int i = 0; i < times.size() - 1; i++) {
            assertTrue(times.get(i).secondsDifference(times.get(i + 1)) > 1e-8);
        }
        // The last special time must be exactly the stop, not a time that sums of durations land
        // next to it.
        assertEquals(route.getStop(), times.get(times.size() - 1));

        AxesFromBankAngle limited = new AxesFromBankAngle(route, GRAVITY, ROLL_RATE);
        // This allows 0.15 rad/s, more than the 0.1 rad/s the rolls run at. Building and
        // evaluating must therefore succeed at every special time, the stop included.
        limited.setMaximumRollRate(1.5 * ROLL_RATE);
        AxesEvaluator bank = limited.getEvaluator(new EvaluatorGroup());
        for (JulianDate t : times) {
            assertNotNull(bank.evaluate(t));
        }
    }

    @Test
    void specialTimesAfterAHoldMarkTheTurnSoTheBankRollsIntoIt() {
        PropagatedRoute route = holdRoute();
        ScalarEvaluator heading = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        AxesEvaluator bank = new AxesFromBankAngle(route, GRAVITY, ROLL_RATE).getEvaluator(new EvaluatorGroup());

        // The turn after the hold begins where the heading starts to change; that time must be a special time.
        JulianDate turnStart = null;
        for (JulianDate t : route.getSpecialTimes()) {
            // The rates come from 0.2 s windows 0.4 to 0.6 s either side of the time, so neither
            // window spans the special time itself.
            double rateBefore = (heading.evaluate(t.addSeconds(-0.4)) - heading.evaluate(t.addSeconds(-0.6))) / 0.2;
            double rateAfter = (heading.evaluate(t.addSeconds(0.6)) - heading.evaluate(t.addSeconds(0.4))) / 0.2;
            if (Math.abs(rateBefore) < 1e-6 && Math.abs(rateAfter - SPEED / RADIUS) < 1e-3) {
                // There is no break, so if several special times match, the last one is kept.
                turnStart = t;
            }
        }
        assertNotNull(turnStart, "no special time where the turn after the hold begins");
        assertEquals(ROLL_RATE, bankOf(bank.evaluate(turnStart.addSeconds(0.5))) - bankOf(bank.evaluate(turnStart.addSeconds(-0.5))), 1e-4);
    }

    @Test
    void surfaceCurveRunsFromTheFirstWaypointToTheLastOverTheRouteDistance() {
        PropagatedRoute route = route();
        EllipsoidSurfaceCurve curve = route.createSurfaceCurve();

        assertTrue(curve.getInitialPoint().isEquivalent(A, 1e-10));
        assertEquals(C.getLongitude(), curve.getFinalPoint().getLongitude(), 1e-10);
        assertEquals(C.getLatitude(), curve.getFinalPoint().getLatitude(), 1e-10);
        assertEquals(route.getOverallSurfaceDistance(), curve.getSurfaceDistance(), 0.01);
        // The route passes B exactly (the turn comes after it), one rhumb-line distance from A.
        Cartographic atB = curve.interpolateUsingSurfaceDistance(new EllipsoidRhumbLine(m_shape, A, B).getSurfaceDistance());
        assertEquals(B.getLongitude(), atB.getLongitude(), 1e-9);
        assertEquals(B.getLatitude(), atB.getLatitude(), 1e-9);
    }

    @Test
    void surfaceCurveExtentOfAHoldOnTheAntimeridianCrossesIt() {
        // One left revolution of radius 2000 m about a centre on the equator at longitude pi, so
        // the circle lies across the antimeridian.
        PropagatedRoute route = new RoutePropagator(new CircularHoldProcedure(new Cartographic(Math.PI, 0.0, 1000.0), RADIUS, 1.0,
                ClosedTurnDirection.LEFT, SPEED, 1000.0, RouteHeightReference.SURFACE_SHAPE)).propagateFromTime(T0);
        EllipsoidSurfaceCurve curve = route.createSurfaceCurve();
        // Longitudes east of the prime meridian in [0, 2pi) run on across the antimeridian without a jump.
        double west = 2.0 * Math.PI;
        double east = 0.0;
        // 1 m steps over about 2·pi·2000 ≈ 12.6 km of circle.
        for (double s = 0.0; s <= curve.getSurfaceDistance(); s += 1.0) {
            double longitude = curve.interpolateUsingSurfaceDistance(s).getLongitude();
            // Moves negative longitudes into [0, 2pi), so that a circle about pi has no jump and
            // min and max give its true west and east.
            longitude = longitude < 0.0 ? longitude + 2.0 * Math.PI : longitude;
            west = Math.min(west, longitude);
            east = Math.max(east, longitude);
        }

        // West of east means the extent crosses the antimeridian; 1e-8 rad is 6 cm, more than the sampling misses.
        CartographicExtent extent = curve.computeCartographicExtent();
        assertEquals(west, extent.getWestLongitude(), 1e-8);
        // The circle spans about ±2000 / 6378137 ≈ ±3.1e-4 rad about pi. West comes out near pi -
        // 3.1e-4 and east near -pi + 3.1e-4, so west is greater than east.
        assertEquals(east - 2.0 * Math.PI, extent.getEastLongitude(), 1e-8);
    }

    @Test
    void copiesHaveTheSameDefinitionUntilChangedAndFrozenObjectsRefuseChanges() {
        PropagatedRoute route = route();
        AxesFromBankAngle axes = new AxesFromBankAngle(route, GRAVITY, ROLL_RATE);
        // A freshly cloned copy must have the same definition and the same definition hash.
        AxesFromBankAngle axesCopy = (AxesFromBankAngle) axes.clone(new CopyContext());
        ScalarRouteHeight height = new ScalarRouteHeight(route, m_earth.getMeanSeaLevel());
        ScalarRouteHeight heightCopy = (ScalarRouteHeight) height.clone(new CopyContext());

        assertTrue(axes.isSameDefinition(axesCopy));
        assertEquals(axes.getDefinitionHashCode(), axesCopy.getDefinitionHashCode());
        assertTrue(height.isSameDefinition(heightCopy));
        assertEquals(height.getDefinitionHashCode(), heightCopy.getDefinitionHashCode());

        // Changing a copy must leave the original's definition unchanged.
        axesCopy.setMaximumRollRate(0.2);
        heightCopy.setHeightReferenceSurface(new SlopingTerrain(m_earth));
        assertFalse(axes.isSameDefinition(axesCopy));
        assertFalse(height.isSameDefinition(heightCopy));

        axes.freeze();
        height.freeze();
        // IllegalStateException is expected even for a null argument, so the frozen check must
        // come before any check of the value.
        assertThrows(IllegalStateException.class, () -> axes.setMaximumRollRate(0.3));
        assertThrows(IllegalStateException.class, () -> height.setRoute(null));
    }

    @Test
    void accelerationAtTheStopIsThatOfTheLastLeg() {
        // The route stops on C's zero-length segment, whose heading has no derivative: the acceleration there is
        // still the level leg's (the curvature of the Earth, about 2e-3 m/s^2), not a zero placeholder.
        PropagatedRoute route = route();
        PointEvaluator point = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        Motion1<Cartesian> atStop = point.evaluate(route.getStop(), 2);
        Motion1<Cartesian> before = point.evaluate(route.getStop().addSeconds(-0.01), 2);
        // Order 2 must survive at the stop rather than be cut back because the last segment has
        // zero length.
        assertEquals(2, atStop.getOrder());
        // Taken 0.01 s before the stop, on the level leg, where the acceleration is about 2e-3
        // m/s^2. A zero at the stop would miss by far more than 1e-6.
        assertEquals(0.0, distance(before.getSecondDerivative(), atStop.getSecondDerivative()), 1e-6);
    }

    @Test
    void bankAngleOfAPointGivingOnlyVelocityIsZeroInStraightFlight() {
        // Two waypoints give no interior special time, so no roll; the acceleration comes from the positions.
        Cartographic east = new Cartographic(Math.toRadians(-74.8), Math.toRadians(40.0), 1000.0);
        PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(A, RADIUS, SPEED),
                new TurnAfterWaypointProcedure(east, RADIUS, SPEED)).propagateFromTime(T0);
        // The special times are passed in explicitly because this point does not come from a
        // route.
        AxesEvaluator bank = new AxesFromBankAngle(new VelocityOnlyPoint(route.createPointFromRoute()), m_earth, GRAVITY,
                route.getSpecialTimes(), ROLL_RATE).getEvaluator(new EvaluatorGroup());
        assertEquals(0.0, bankOf(bank.evaluate(route.getStart().addSeconds(60.0))), 5e-4);
    }

    @Test
    void surfaceCurveExtentHoldsTheRouteEndWhenTheRouteEndsOnAnArc() {
        // The route ends on the hold's circle, an arc whose length is no whole number of the 10 m sampling steps.
        PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(A, RADIUS, SPEED),
                new CircularHoldProcedure(new Cartographic(Math.toRadians(-74.8), Math.toRadians(40.0), 0.0), RADIUS, 1.0,
                        ClosedTurnDirection.LEFT, SPEED, 1000.0, RouteHeightReference.SURFACE_SHAPE)).propagateFromTime(T0);
        EllipsoidSurfaceCurve curve = route.createSurfaceCurve();
        CartographicExtent extent = curve.computeCartographicExtent();
        Cartographic end = curve.getFinalPoint();
        assertTrue(extent.getSouthLatitude() <= end.getLatitude() && end.getLatitude() <= extent.getNorthLatitude());
        assertTrue(extent.getWestLongitude() <= end.getLongitude() && end.getLongitude() <= extent.getEastLongitude());
    }

    @Test
    void aCopiedInscribedTurnTakesItsShapeFromTheProfileTerrainLikeTheOriginal() {
        InscribedTurnProcedure turn = new InscribedTurnProcedure(B, RADIUS, SPEED);
        // With no shape set, the turn takes its shape from the reference terrain of its profile.
        turn.setSurfaceShape(null);
        InscribedTurnProcedure copy = (InscribedTurnProcedure) turn.clone(new CopyContext());
        PropagatedRoute original = new RoutePropagator(new TurnAfterWaypointProcedure(A, RADIUS, SPEED), turn,
                new TurnAfterWaypointProcedure(C, RADIUS, SPEED)).propagateFromTime(T0);
        PropagatedRoute copied = new RoutePropagator(new TurnAfterWaypointProcedure(A, RADIUS, SPEED), copy,
                new TurnAfterWaypointProcedure(C, RADIUS, SPEED)).propagateFromTime(T0);
        assertEquals(original.getOverallSurfaceDistance(), copied.getOverallSurfaceDistance(), 1e-9);
    }

    /** A -> B (climbing 1000 m) -> right turn -> C, all TurnAfterWaypoint procedures. */
    private static PropagatedRoute route() {
        PropagatedRoute route = new RoutePropagator(
                new TurnAfterWaypointProcedure(A, RADIUS, SPEED),
                new TurnAfterWaypointProcedure(B, RADIUS, SPEED),
                new TurnAfterWaypointProcedure(C, RADIUS, SPEED)).propagateFromTime(T0);
        assertFalse(route.getHasConfigurationErrors());
        return route;
    }

    /** A level route that stops 60 s at a point 10 km out, flies on 10 km and turns right toward a last point. */
    private PropagatedRoute holdRoute() {
        double heading = Math.toRadians(60.0);
        // The hold is 10 km out along 60°, the corner 20 km out, and the last point 20 km on at
        // 120°, giving a 60° right turn at the corner.
        Cartographic hold = atHeight(new EllipsoidRhumbLine(m_shape, A, heading, 10000.0).getFinalPoint(), 1000.0);
        Cartographic corner = atHeight(new EllipsoidRhumbLine(m_shape, A, heading, 20000.0).getFinalPoint(), 1000.0);
        Cartographic last = atHeight(new EllipsoidRhumbLine(m_shape, corner, Math.toRadians(120.0), 20000.0).getFinalPoint(), 1000.0);
        PropagatedRoute route = new RoutePropagator(
                new TurnAfterWaypointProcedure(A, RADIUS, SPEED),
                new StationaryHoldProcedure(hold, Duration.fromSeconds(60.0)),
                new TurnAfterWaypointProcedure(corner, RADIUS, SPEED),
                new TurnAfterWaypointProcedure(last, RADIUS, SPEED)).propagateFromTime(T0);
        assertFalse(route.getHasConfigurationErrors());
        return route;
    }

    private static Cartographic atHeight(Cartographic point, double height) {
        return new Cartographic(point.getLongitude(), point.getLatitude(), height);
    }

    private static double distance(Cartesian first, Cartesian second) {
        return Cartesian.subtract(first, second).getMagnitude();
    }

    /** The fixed-frame X, Y and Z axes of axes rotated by q from the fixed axes. */
    private static Cartesian[] axesOf(UnitQuaternion q) {
        UnitQuaternion back = q.conjugate();
        // The conjugate takes the fixed unit vectors back into the rotated axes, which yields
        // those axes in fixed coordinates.
        return new Cartesian[] { new Cartesian(1, 0, 0).rotate(back), new Cartesian(0, 1, 0).rotate(back), new Cartesian(0, 0, 1).rotate(back) };
    }

    /** The angle of a rotation about X (right wing down positive, with Y right and Z down). */
    private static double bankOf(UnitQuaternion q) {
        Cartesian down = new Cartesian(0, 0, 1).rotate(q);
        // Zero when the rotated Z has no Y part; about 0.47 rad in the steady turn.
        return Math.atan2(down.getY(), down.getZ());
    }

    /** The route's cartographic evaluators above the ellipsoid (the default) and above a given terrain. */
    private static final class CartographicReader {
        private final PropagatedRoute m_route;

        CartographicReader(PropagatedRoute route) {
            m_route = route;
        }

        Cartographic aboveEllipsoid(JulianDate t) {
            return m_route.getCartographicEvaluator(new EvaluatorGroup()).evaluate(t);
        }

        Cartographic aboveTerrain(JulianDate t, TerrainProvider terrain) {
            return m_route.getCartographicEvaluator(new EvaluatorGroup(), terrain).evaluate(t);
        }
    }

    /** A caller's point that gives its position and velocity but no acceleration. */
    private static final class VelocityOnlyPoint extends Point {
        private final Point m_point;

        VelocityOnlyPoint(Point point) {
            m_point = point;
        }

        @Override
        protected boolean checkForSameDefinition(Point other) {
            // Only the instance itself has the same definition. The constant hash of 0 agrees with
            // that.
            return other == this;
        }

        @Override
        protected int computeCurrentDefinitionHashCode() {
            return 0;
        }

        @Override
        public Object clone(CopyContext context) {
            // Copies share this instance.
            return this;
        }

        @Override
        public PointEvaluator getEvaluator(EvaluatorGroup group) {
            final PointEvaluator evaluator = m_point.getEvaluator(group);
            return new PointEvaluator(group) {
                public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() { return evaluator.getDefinedInIntervals(); }
                public boolean isAvailable(JulianDate date) { return evaluator.isAvailable(date); }
                public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection in) { return evaluator.getAvailabilityIntervals(in); }
                public boolean getIsTimeVarying() { return true; }
                public boolean getIsThreadSafe() { return false; }
                public Object clone(CopyContext context) { return this; }
                public void updateEvaluatorReferences(CopyContext context) { }
                protected void dispose(boolean disposing) { }
                public Cartesian evaluate(JulianDate date) { return evaluator.evaluate(date); }
                public Motion1<Cartesian> evaluate(JulianDate date, int order) {
                    // Always asks the wrapped evaluator for order 1, whatever order is requested,
                    // so no acceleration ever reaches the bank axes. They have to work it out from
                    // the positions.
                    Motion1<Cartesian> motion = evaluator.evaluate(date, 1);
                    return new Motion1<Cartesian>(motion.getValue(), motion.getFirstDerivative());
                }
            };
        }
    }

    /** Terrain rising northward at a slope of 1/10 from latitude 40 degrees (where it is at the ellipsoid). */
    private static final class SlopingTerrain extends TerrainProvider {
        private static final double LATITUDE0 = Math.toRadians(40.0);
        private static final double SLOPE = 0.1;
        private static final Ellipsoid SHAPE = CentralBodiesFacet.getFromContext().getEarth().getShape();

        SlopingTerrain(EarthCentralBody earth) {
            super(earth.getShape(), earth.getFixedFrame());
        }

        static double heightAt(double latitude) {
            // M(40°) ≈ 6.362e6 m, so 0.001 rad north of 40° (about 6.4 km) the terrain stands
            // about 636 m up. South of 40° the height is negative.
            return SLOPE * meridianRadius(LATITUDE0) * (latitude - LATITUDE0);
        }

        /** Up tilted away from north by the slope at the terrain's own height. */
        static Cartesian normalAt(Cartographic point) {
            double lon = point.getLongitude();
            double lat = point.getLatitude();
            // Rise per metre of northward arc at the terrain's own height: SLOPE·M(40°) / (M(lat)
            // + h). At 40° with h = 0 this is exactly 0.1.
            double slope = SLOPE * meridianRadius(LATITUDE0) / (meridianRadius(lat) + heightAt(lat));
            Cartesian up = new Cartesian(Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat));
            Cartesian north = new Cartesian(-Math.sin(lat) * Math.cos(lon), -Math.sin(lat) * Math.sin(lon), Math.cos(lat));
            // Terrain that rises northward tilts its normal away from north, hence up minus slope
            // times north.
            Cartesian normal = Cartesian.subtract(up, Cartesian.multiply(slope, north));
            return Cartesian.divide(normal, normal.getMagnitude());
        }

        private static double meridianRadius(double latitude) {
            double a = SHAPE.getSemimajorAxisLength();
            double b = SHAPE.getSemiminorAxisLength();
            // First eccentricity squared from the semi-axes.
            double e2 = 1.0 - b * b / (a * a);
            return a * (1.0 - e2) / Math.pow(1.0 - e2 * Math.sin(latitude) * Math.sin(latitude), 1.5);
        }

        @Override
        public double getHeightRelativeToShape(double longitude, double latitude) {
            return heightAt(latitude);
        }

        @Override
        public Object clone(CopyContext context) {
            // There is no state of its own to copy, so copies share this instance.
            return this;
        }
    }
}
