/*
 * Builds short routes from waypoint, surface-curve and path procedures, propagates each from a
 * fixed epoch, and reads position, heading, height and speed back through route evaluators, as a
 * caller would. Each test passes its procedures to propagate, which runs a RoutePropagator from
 * EPOCH. It then finds the segment under test with startOf and duration, which add up the segment
 * profile times from the route start, and checks the geometry at those times. Waypoints come from
 * point, so all of them lie HEIGHT above the ellipsoid, and distances are straight-line Cartesian
 * distances at that height. closestApproach supplies passing times where no segment boundary falls
 * on the point of interest.
 */
package agi.foundation.routedesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.Trig;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.CentralBody;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.coordinates.UnitCartesian;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.ScalarRouteHeading;
import agi.foundation.geometry.ScalarRouteHeight;
import agi.foundation.geometry.ScalarRouteTotalSpeed;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.ProcedureConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.time.JulianDate;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Jobs J1-J6: routes through waypoints (turning after, before, inscribed, at a heading) and along
 * given surface curves and polylines, each propagated and read back as a caller does.
 */
@ExtendWith(LicensedTestExtension.class)
class WaypointAndCurveJobsTest {

    /**
     * Turn radius given to every procedure. Expected turn times are r·angle/v, so a 90 degree turn
     * at these values lasts 2000·1.5708/100 ≈ 31.4 s.
     */
    private static final double RADIUS = 2000.0; // metres
    private static final double SPEED = 100.0;   // metres per second
    private static final double HEIGHT = 1000.0; // metres above the ellipsoid
    /**
     * Every route propagates from this epoch, so the times taken from a route are offsets from it.
     */
    private static final JulianDate EPOCH = new JulianDate(2451545, 0.0);

    /**
     * Earth from the current context's central bodies facet. Its shape is used for rhumb lines,
     * conversions and distances everywhere except the sphere test.
     */
    private final CentralBody body = CentralBodiesFacet.getFromContext().getEarth();
    private final Ellipsoid earth = body.getShape();

    @Test
    void turnAfterWaypointsPassesEachWaypointAndTurnsAfterIt() {
        Cartographic wp1 = point(-75.0, 40.0);
        Cartographic wp2 = point(-74.8, 40.0);
        Cartographic wp3 = point(-74.82, 40.2);
        TurnAfterWaypointProcedure second = new TurnAfterWaypointProcedure(wp2, RADIUS, SPEED);
        // Only the middle procedure is checked as a turn; the outer two fix where the route starts
        // and stops.
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), second,
                                          new TurnAfterWaypointProcedure(wp3, RADIUS, SPEED));

        assertFalse(route.getHasConfigurationErrors());
        assertAt(wp1, route, route.getStart());
        assertAt(wp3, route, route.getStop());
        // The turn starts at wp2, on the heading of the leg from wp1.
        JulianDate turnStart = startOf(route, second);
        assertAt(wp2, route, turnStart);
        assertEquals(rhumb(wp1, wp2).getHeading(), heading(route, turnStart), 1e-8);
        // It ends where the leg to wp3 leaves tangentially. The turn is a plane section of the
        // ellipsoid, whose curvature is 1/r only to within the flattening (0.34 %).
        JulianDate turnEnd = turnStart.addSeconds(duration(route.getSegment(second)));
        double exitHeading = heading(route, turnEnd);
        // The exit heading must point straight at wp3 from the turn's end. This is a tangency
        // test, not a fixed heading.
        assertEquals(rhumb(cartographic(route, turnEnd), wp3).getHeading(), exitHeading, 1e-6);
        double turnAngle = Math.abs(Trig.getSmallSpan(rhumb(wp1, wp2).getHeading(), exitHeading));
        // Arc length r·angle at speed v gives the time. The 0.5 % tolerance covers the flattening
        // error. For a 90 degree turn this means 31.4 s ± 0.16 s.
        assertEquals(RADIUS * turnAngle / SPEED, duration(route.getSegment(second)), 0.005 * RADIUS * turnAngle / SPEED);

        // With two waypoints the route is the rhumb line between them.
        PropagatedRoute leg = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), new TurnAfterWaypointProcedure(wp2, RADIUS, SPEED));
        assertFalse(leg.getHasConfigurationErrors());
        // Two waypoints give one straight leg, so the duration is rhumb length over speed.
        // secondsDifference returns stop minus start.
        assertEquals(rhumb(wp1, wp2).getSurfaceDistance() / SPEED, leg.getStart().secondsDifference(leg.getStop()), 1e-6);
    }

    @Test
    void turnBeforeWaypointArrivesOnTheOutgoingHeading() {
        Cartographic wp1 = point(-75.0, 40.0);
        Cartographic wp2 = point(-74.8, 40.0);
        Cartographic wp3 = point(-74.82, 40.2);
        TurnBeforeWaypointProcedure second = new TurnBeforeWaypointProcedure(wp2, RADIUS, SPEED);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), second,
                                          new TurnAfterWaypointProcedure(wp3, RADIUS, SPEED));

        assertFalse(route.getHasConfigurationErrors());
        JulianDate turnStart = startOf(route, second);
        JulianDate turnEnd = turnStart.addSeconds(duration(route.getSegment(second)));
        // Turning before wp2 means the arc starts well short of it. More than r/2 away shows the
        // turn was not placed at the waypoint.
        assertTrue(distanceTo(wp2, route, turnStart) > RADIUS / 2.0);
        // The turn completes exactly at wp2, already on the wp2 to wp3 heading.
        assertAt(wp2, route, turnEnd);
        assertEquals(rhumb(wp2, wp3).getHeading(), heading(route, turnEnd), 1e-8);
        assertAt(wp3, route, route.getStop());
    }

    @Test
    void forcedTurnDirectionIsKeptTheLongWayRound() {
        // The natural turn after the middle waypoint is about 59 degrees to the right; forced left.
        Cartographic wp1 = point(151.00, -33.00);
        Cartographic wp2 = point(151.10, -33.03);
        Cartographic wp3 = point(151.13, -33.11);
        TurnAfterWaypointProcedure after = new TurnAfterWaypointProcedure(wp2, RADIUS, SPEED);
        // Forcing LEFT makes the turn go the long way round, against the shorter right-hand turn.
        after.setTurnDirection(WaypointTurnDirection.LEFT);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), after,
                                          new TurnAfterWaypointProcedure(wp3, RADIUS, SPEED));
        assertFalse(route.getHasConfigurationErrors());
        JulianDate turnStart = startOf(route, after);
        JulianDate turnEnd = turnStart.addSeconds(duration(route.getSegment(after)));
        assertAt(wp2, route, turnStart);
        // Heading is measured so that a decreasing heading means a left turn. One second into the
        // turn the rate must be negative.
        assertTrue(headingRate(route, turnStart.addSeconds(1.0)) < 0.0);
        // Duration·v/r is the swept angle in radians. About 311 degrees, well past 180, shows the
        // long way was taken.
        assertEquals(311.0, Math.toDegrees(duration(route.getSegment(after)) * SPEED / RADIUS), 2.0);
        assertEquals(rhumb(cartographic(route, turnEnd), wp3).getHeading(), heading(route, turnEnd), 1e-6);

        // The natural turn before the middle waypoint is to the left; forced right.
        wp1 = point(150.90, -33.30);
        wp2 = point(151.00, -33.26);
        wp3 = point(151.02, -33.18);
        TurnBeforeWaypointProcedure before = new TurnBeforeWaypointProcedure(wp2, RADIUS, SPEED);
        // Forced RIGHT against the natural left-hand turn before wp2.
        before.setTurnDirection(WaypointTurnDirection.RIGHT);
        route = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), before,
                          new TurnAfterWaypointProcedure(wp3, RADIUS, SPEED));
        assertFalse(route.getHasConfigurationErrors());
        turnEnd = startOf(route, before).addSeconds(duration(route.getSegment(before)));
        // The rate is sampled one second before the turn ends, because the turn-before arc
        // finishes at wp2. Positive means turning right.
        assertTrue(headingRate(route, turnEnd.addSeconds(-1.0)) > 0.0);
        assertEquals(311.0, Math.toDegrees(duration(route.getSegment(before)) * SPEED / RADIUS), 2.0);
        assertAt(wp2, route, turnEnd);
        assertEquals(rhumb(wp2, wp3).getHeading(), heading(route, turnEnd), 1e-8);
    }

    @Test
    void inscribedTurnCutsTheCornerAtTheTurnRate() {
        Cartographic wp1 = point(-75.0, 40.0);
        Cartographic wp2 = point(-74.8, 40.0);
        Cartographic wp3 = point(-74.82, 40.2);
        InscribedTurnProcedure second = new InscribedTurnProcedure(wp2, RADIUS, SPEED);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), second,
                                          new TurnAfterWaypointProcedure(wp3, RADIUS, SPEED));

        assertFalse(route.getHasConfigurationErrors());
        double inbound = rhumb(wp1, wp2).getHeading();
        double outbound = rhumb(wp2, wp3).getHeading();
        double turnAngle = Math.abs(Trig.getSmallSpan(inbound, outbound));
        JulianDate turnStart = startOf(route, second);
        double turnTime = duration(route.getSegment(second));
        JulianDate turnEnd = turnStart.addSeconds(turnTime);
        // The turn leaves the first leg and joins the second one, each on its heading.
        assertEquals(inbound, rhumb(wp1, cartographic(route, turnStart)).getHeading(), 1e-6);
        assertEquals(inbound, heading(route, turnStart), 1e-8);
        assertEquals(outbound, rhumb(cartographic(route, turnEnd), wp3).getHeading(), 1e-6);
        assertEquals(outbound, heading(route, turnEnd), 1e-8);
        // The heading turns at v/r through the angle between the legs.
        assertEquals(RADIUS * turnAngle / SPEED, turnTime, 1e-6);
        ScalarEvaluator headingEvaluator = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        // Mid-turn heading rate magnitude is v/r = 100/2000 = 0.05 rad/s.
        assertEquals(SPEED / RADIUS, Math.abs(headingEvaluator.evaluate(turnStart.addSeconds(turnTime / 2.0), 1).getFirstDerivative()), 1e-6);
        // It keeps r / cos(angle / 2) - r from the corner (plane geometry, good to a metre here).
        double cornerGap = RADIUS / Math.cos(turnAngle / 2.0) - RADIUS;
        assertEquals(cornerGap, distanceTo(wp2, route, turnStart.addSeconds(turnTime / 2.0)), 1.0);
    }

    @Test
    void inscribedTurnOnASphereMovesAlongItsArcAtTheSpeed() {
        // At 60 degrees north on a sphere, where latitude and Mercator northing differ twofold.
        double R = 6371000.0;
        // A sphere of radius R, with a terrain provider on it in the Earth's fixed frame. Every
        // procedure's profile uses this terrain.
        Ellipsoid sphere = new Ellipsoid(R, R, R);
        EllipsoidTerrainProvider terrain = new EllipsoidTerrainProvider(sphere, body.getFixedFrame());
        Cartographic wp1 = point(-75.0, 60.0);
        Cartographic wp2 = point(-74.8, 60.0);
        Cartographic wp3 = point(-74.82, 60.2);
        InscribedTurnProcedure second = new InscribedTurnProcedure(sphere, wp2, RADIUS, new ConstantHeightProfile(SPEED, HEIGHT, terrain));
        RoutePropagator propagator = new RoutePropagator(new TurnAfterWaypointProcedure(sphere, wp1, RADIUS, new ConstantHeightProfile(SPEED, HEIGHT, terrain)), second,
                                                         new TurnAfterWaypointProcedure(sphere, wp3, RADIUS, new ConstantHeightProfile(SPEED, HEIGHT, terrain)));
        // The connecting legs between procedures are also set to use the sphere's terrain, so the
        // whole route lies on one surface.
        propagator.getDefaultConnectionBehavior().setTerrainSurface(terrain);
        PropagatedRoute route = propagator.propagateFromTime(EPOCH);

        assertFalse(route.getHasConfigurationErrors());
        double turnAngle = Math.abs(Trig.getSmallSpan(new EllipsoidRhumbLine(sphere, wp1, wp2).getHeading(),
                                                      new EllipsoidRhumbLine(sphere, wp2, wp3).getHeading()));
        JulianDate middle = startOf(route, second).addSeconds(duration(route.getSegment(second)) / 2.0);
        // Mid-turn the position moves at v (1 + h/R) and keeps r / cos(angle / 2) - r from the corner.
        double groundSpeed = Cartesian.subtract(position(route, middle.addSeconds(0.01)), position(route, middle.addSeconds(-0.01))).getMagnitude() / 0.02;
        // SPEED applies at the surface, so at height h the position moves faster by (R+h)/R:
        // 100·(1 + 1000/6371000) ≈ 100.0157 m/s.
        assertEquals(SPEED * (1.0 + HEIGHT / R), groundSpeed, 1e-3);
        // The corner is converted on the sphere, not through distanceTo, which would use the
        // Earth's ellipsoid.
        double cornerGap = Cartesian.subtract(position(route, middle), sphere.cartographicToCartesian(wp2)).getMagnitude();
        assertEquals(RADIUS / Math.cos(turnAngle / 2.0) - RADIUS, cornerGap, 1.0);
    }

    @Test
    void inscribedTurnReportsInsufficientSpaceOnlyWhenTheLegsAreShorterThanTheTurnNeeds() {
        // A right-angle turn takes r (= 2000 m) of each leg: legs of about 2300 m leave room for it.
        assertFalse(cornerRoute(0.0207, new InscribedTurnProcedure(point(0.0, 0.0), RADIUS, SPEED)).getHasConfigurationErrors());

        // Legs of about 1700 m do not.
        InscribedTurnProcedure turn = new InscribedTurnProcedure(point(0.0, 0.0), RADIUS, SPEED);
        // 0.0153 degrees is about 1700 m per leg, short of the 2000 m needed.
        PropagatedRoute route = cornerRoute(0.0153, turn);
        assertTrue(route.getHasConfigurationErrors());
        // The turn's result is the first configuration result. Its surface entry carries the
        // impossible status and the insufficient-space reason.
        ProcedureConfigurationResult result = route.getProcedureConfigurationResults().get(0);
        assertSame(turn, result.getProcedure());
        SurfaceConfigurationResult surface = result.getSurfaceEntryResult();
        assertEquals(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, surface.getConnectionStatus());
        assertEquals(InscribedTurnProcedure.ConfigurationData.INSUFFICIENT_SPACE_FOR_TURN, surface.getData());
    }

    @Test
    void headingAtWaypointPassesThePointAtTheHeading() {
        Cartographic wp1 = point(-75.0, 40.0);
        Cartographic fix = point(-74.8, 40.0);
        Cartographic wp3 = point(-74.6, 40.2);
        double fixHeading = Math.toRadians(20.0);
        HeadingAtWaypointProcedure second = new HeadingAtWaypointProcedure(fix, RADIUS, fixHeading, SPEED);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(wp1, RADIUS, SPEED), second,
                                          new TurnAfterWaypointProcedure(wp3, RADIUS, SPEED));

        assertFalse(route.getHasConfigurationErrors());
        JulianDate start = startOf(route, second);
        // Search only within the heading-at-waypoint segment for the moment of passing the fix.
        JulianDate passing = closestApproach(fix, route, start, start.addSeconds(duration(route.getSegment(second))));
        // Passing within 1 cm of the fix, and at the fix heading, is what this procedure
        // guarantees.
        assertEquals(0.0, distanceTo(fix, route, passing), 1e-2);
        assertEquals(fixHeading, heading(route, passing), 1e-6);
        assertAt(wp3, route, route.getStop());
    }

    @Test
    void headingAtWaypointHandsOffFromAndToAVehicleState() {
        // A state 1000 m up, flying 100 m/s over the ground at heading 30 degrees while climbing at
        // 5 m/s (within the 20 m/s ascent; the 263 m hand-off leg can level off at 5 m/s^2).
        Cartographic where = point(-74.8, 40.0);
        double stateHeading = Math.toRadians(30.0);
        double climbRate = 5.0;
        // Local frame at the state's position: up is the ellipsoid normal, east is (−sin λ, cos λ,
        // 0) for longitude λ, and up × east gives north.
        UnitCartesian up = earth.surfaceNormal(where);
        Cartesian east = new Cartesian(-Math.sin(where.getLongitude()), Math.cos(where.getLongitude()), 0.0);
        Cartesian north = up.cross(east);
        // Horizontal speed 100 m/s split by heading (cos to north, sin to east) plus 5 m/s along
        // up. The total speed is √(100² + 5²) ≈ 100.125 m/s.
        Cartesian velocity = Cartesian.add(Cartesian.add(Cartesian.multiply(SPEED * Math.cos(stateHeading), north),
                                                         Cartesian.multiply(SPEED * Math.sin(stateHeading), east)),
                                           Cartesian.multiply(climbRate, Cartesian.toCartesian(up)));
        Motion1<Cartesian> state = new Motion1<Cartesian>(earth.cartographicToCartesian(where), velocity);
        ProfileDynamics dynamics = new ProfileDynamics(20.0, 5.0, 20.0, 5.0, 2.0, 2.0);

        // From a previous state: the route starts in that state.
        HeadingAtWaypointProcedure initial = HeadingAtWaypointProcedure.getInitialFromPreviousState(body, state, dynamics, RADIUS);
        PropagatedRoute onward = propagate(initial, new TurnAfterWaypointProcedure(point(-74.6, 40.2), RADIUS, SPEED));
        assertStateAt(state, stateHeading, onward, onward.getStart());
        assertEquals(climbRate, heightRate(onward, onward.getStart()), 1e-6);

        // To a next state: the route ends in that state.
        HeadingAtWaypointProcedure last = HeadingAtWaypointProcedure.getFinalFromNextState(body, state, dynamics, RADIUS);
        PropagatedRoute inward = propagate(new TurnAfterWaypointProcedure(point(-75.0, 39.8), RADIUS, SPEED), last);
        assertStateAt(state, stateHeading, inward, inward.getStop());
        assertEquals(climbRate, heightRate(inward, inward.getStop()), 1e-6);
    }

    @Test
    void surfaceCurveIsFollowedAtTheGivenSpeedAndHeight() {
        Cartographic from = point(-75.0, 40.0);
        Cartographic to = point(-74.7, 40.1);
        // The same check runs for a rhumb line and a geodesic between the same endpoints.
        for (EllipsoidSurfaceCurve curve : new EllipsoidSurfaceCurve[] { new EllipsoidRhumbLine(earth, from, to), new EllipsoidGeodesic(earth, from, to) }) {
            SurfaceCurveProcedure follow = new SurfaceCurveProcedure(curve, RADIUS, SPEED, HEIGHT, RouteHeightReference.SURFACE_SHAPE);
            PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(point(-75.2, 39.9), RADIUS, SPEED), follow,
                                              new TurnAfterWaypointProcedure(point(-74.5, 40.0), RADIUS, SPEED));

            assertFalse(route.getHasConfigurationErrors());
            JulianDate start = startOf(route, follow);
            // The curve segment begins with a lead-in, so the time the route reaches the curve's
            // start point is found by search.
            JulianDate onCurve = closestApproach(from, route, start, start.addSeconds(duration(route.getSegment(follow))));
            double length = curve.getSurfaceDistance();
            for (double s : new double[] { 0.0, length / 3.0, length }) {
                Cartographic expected = curve.interpolateUsingSurfaceDistance(s);
                // The interpolated point is given HEIGHT, so the comparison is made at the flying
                // height the procedure was given.
                expected = new Cartographic(expected.getLongitude(), expected.getLatitude(), HEIGHT);
                // Distance s along the curve is reached s/SPEED seconds after the curve start.
                // Samples at 0, a third and the full length must each be within 1 cm.
                assertEquals(0.0, distanceTo(expected, route, onCurve.addSeconds(s / SPEED)), 1e-2);
            }
        }
    }

    @Test
    void turnAfterWaypointLeadsIntoASurfaceCurveWithoutAKink() {
        TurnAfterWaypointProcedure turn = new TurnAfterWaypointProcedure(point(-75.0, 40.0), RADIUS, SPEED);
        SurfaceCurveProcedure follow = new SurfaceCurveProcedure(rhumb(point(-74.96, 39.98), point(-74.86, 40.01)), RADIUS, SPEED, HEIGHT,
                                                                 RouteHeightReference.SURFACE_SHAPE);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(point(-75.15, 40.03), RADIUS, SPEED), turn, follow,
                                          new TurnAfterWaypointProcedure(point(-74.78, 39.99), RADIUS, SPEED));

        assertFalse(route.getHasConfigurationErrors());
        // The turn ends on the heading of the straight leg that leaves it for the curve's entry.
        JulianDate turnEnd = startOf(route, turn).addSeconds(duration(route.getSegment(turn)));
        // Heading of the straight leg from the turn's end to where the curve segment begins.
        double legHeading = rhumb(cartographic(route, turnEnd), cartographic(route, startOf(route, follow))).getHeading();
        // Sampled 1e-6 s before the turn's end, so the turn segment supplies the heading rather
        // than the next segment. Equality means no kink.
        assertEquals(legHeading, heading(route, turnEnd.addSeconds(-1e-6)), 1e-6);
    }

    @Test
    void followPathPassesTheEndVerticesOnTheLegsAndCutsTheInnerOne() {
        Cartographic a = point(-75.0, 40.0);
        Cartographic b = point(-74.8, 40.1);
        Cartographic c = point(-74.6, 40.0);
        FollowPathProcedure path = new FollowPathProcedure(new EllipsoidTerrainProvider(), List.of(a, b, c), RADIUS, SPEED, HEIGHT);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(point(-75.2, 40.0), RADIUS, SPEED), path,
                                          new TurnAfterWaypointProcedure(point(-74.4, 40.0), RADIUS, SPEED));

        assertFalse(route.getHasConfigurationErrors());
        JulianDate start = startOf(route, path);
        JulianDate end = start.addSeconds(duration(route.getSegment(path)));
        // Searches across the whole path segment for the moments it passes the end vertices a and
        // c.
        JulianDate atA = closestApproach(a, route, start, end);
        JulianDate atC = closestApproach(c, route, start, end);
        assertEquals(0.0, distanceTo(a, route, atA), 1e-2);
        assertEquals(0.0, distanceTo(c, route, atC), 1e-2);
        // The path crosses a on the a to b heading and c on the b to c heading, so those vertices
        // sit on straight legs.
        assertEquals(rhumb(a, b).getHeading(), heading(route, atA), 1e-6);
        assertEquals(rhumb(b, c).getHeading(), heading(route, atC), 1e-6);
        // From a to c: both legs, less the two tangent lengths r tan(angle / 2), plus the arc r angle
        // (plane geometry: good to a few metres, while passing over b would add about 140 m).
        double angle = Math.abs(Trig.getSmallSpan(rhumb(a, b).getHeading(), rhumb(b, c).getHeading()));
        double expected = rhumb(a, b).getSurfaceDistance() + rhumb(b, c).getSurfaceDistance()
                - 2.0 * RADIUS * Math.tan(angle / 2.0) + RADIUS * angle;
        // Flying over b would lengthen the route by about 140 m, or 1.4 s. The 0.1 s tolerance
        // therefore shows that the inner vertex is cut.
        assertEquals(expected / SPEED, atA.secondsDifference(atC), 0.1);

        // On its own the path starts at a and stops at c.
        PropagatedRoute alone = propagate(new FollowPathProcedure(new EllipsoidTerrainProvider(), List.of(a, b, c), RADIUS, SPEED, HEIGHT));
        assertAt(a, alone, alone.getStart());
        assertAt(c, alone, alone.getStop());
        assertEquals(expected / SPEED, alone.getStart().secondsDifference(alone.getStop()), 0.1);

        FollowPathProcedure single = new FollowPathProcedure(new EllipsoidTerrainProvider(), List.of(a), RADIUS, SPEED, HEIGHT);
        // A path of one vertex is rejected with PropertyInvalidException once propagation is
        // attempted.
        assertThrows(PropertyInvalidException.class, () -> propagate(single, new TurnAfterWaypointProcedure(c, RADIUS, SPEED)));
    }

    @Test
    void headingAccelerationOnAnArcAndAlongACurveIsTheChangeOfTheHeadingRate() {
        // A turn that speeds up at 2 m/s^2 from 100 m/s: on the arc the heading rate is about v/r, so its rate of
        // change is about a/r (negative: the turn is to the left).
        TurnAfterWaypointProcedure turn = new TurnAfterWaypointProcedure(point(-74.8, 40.0), RADIUS, SPEED);
        // The acceleration profile replaces the turn's constant speed so that the speed changes
        // during the arc.
        turn.setProfile(new PrescribedAccelerationTransitionProfile(2.0, 50.0, 50.0, SPEED, new EllipsoidTerrainProvider()));
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(point(-75.0, 40.0), RADIUS, SPEED), turn,
                                          new TurnAfterWaypointProcedure(point(-74.8, 40.2), RADIUS, SPEED));
        assertFalse(route.getHasConfigurationErrors());
        ScalarEvaluator heading = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        JulianDate start = startOf(route, turn);
        for (double f : new double[] { 0.25, 0.5, 0.75 }) {
            JulianDate t = start.addSeconds(f * duration(route.getSegment(turn)));
            // Central difference of the heading rate over ±1 ms gives its rate of change
            // numerically.
            double rateChange = (headingRate(route, t.addSeconds(1e-3)) - headingRate(route, t.addSeconds(-1e-3))) / 2e-3;
            // The heading rate is v/r, so its change is a/r = 2/2000 = 0.001 rad/s². It is
            // negative because the turn is left.
            assertEquals(-2.0 / RADIUS, rateChange, 1e-4);
            // The evaluator's own second derivative must agree with the numerical one.
            assertEquals(rateChange, heading.evaluate(t, 2).getSecondDerivative(), 1e-5);
        }

        // A geodesic passing about a kilometre from the North Pole, flown at 100 m/s: its heading turns by nearly
        // 180 degrees within a few kilometres.
        SurfaceCurveProcedure follow = new SurfaceCurveProcedure(new EllipsoidGeodesic(earth, point(0.0, 89.95), point(175.0, 89.95)), RADIUS,
                                                                 SPEED, HEIGHT, RouteHeightReference.SURFACE_SHAPE);
        PropagatedRoute polar = propagate(follow);
        assertFalse(polar.getHasConfigurationErrors());
        ScalarEvaluator polarHeading = new ScalarRouteHeading(polar).getEvaluator(new EvaluatorGroup());
        for (double f : new double[] { 0.3, 0.45, 0.5, 0.55, 0.7 }) {
            JulianDate t = polar.getStart().addSeconds(f * duration(polar.getSegment(follow)));
            double rateChange = (headingRate(polar, t.addSeconds(1e-3)) - headingRate(polar, t.addSeconds(-1e-3))) / 2e-3;
            // Near the pole the rate change is large, so the tolerance adds a relative part (1e-4)
            // to the absolute 1e-5.
            assertEquals(rateChange, polarHeading.evaluate(t, 2).getSecondDerivative(), 1e-5 + 1e-4 * Math.abs(rateChange));
        }
    }

    @Test
    void nearlyStraightTurnCanBeEvaluatedToAccelerationThroughout() {
        // The legs differ by 1e-6 degrees of latitude, so the turn at the middle waypoint is about 3 cm of arc,
        // too short for a five-step difference stencil at the usual step.
        TurnAfterWaypointProcedure turn = new TurnAfterWaypointProcedure(point(-74.9, 40.0), RADIUS, SPEED);
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(point(-75.0, 40.0), RADIUS, SPEED), turn,
                                          new TurnAfterWaypointProcedure(point(-74.8, 40.000001), RADIUS, SPEED));
        assertFalse(route.getHasConfigurationErrors());
        PointEvaluator position = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        ScalarEvaluator heading = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        JulianDate start = startOf(route, turn);
        // 101 evenly spaced samples span the whole turn, including both ends.
        for (int i = 0; i <= 100; ++i) {
            JulianDate t = start.addSeconds(duration(route.getSegment(turn)) * i / 100.0);
            // 6378137 m is the WGS 84 equatorial radius, used in v(1 + h/R). The 0.1 m/s tolerance
            // covers the difference from the local radius.
            assertEquals(SPEED * (1.0 + HEIGHT / 6378137.0), position.evaluate(t, 2).getFirstDerivative().getMagnitude(), 0.1);
            // On a near-straight turn the heading's second derivative must stay near zero and
            // evaluable at every sample.
            assertEquals(0.0, heading.evaluate(t, 2).getSecondDerivative(), 1e-3);
        }
    }

    // ---- helpers ----

    /** A route from the west along the equator to the corner turn at (0, 0), then north; legs in degrees. */
    private static PropagatedRoute cornerRoute(double legDegrees, InscribedTurnProcedure turn) {
        // The west leg runs along the equator and the north leg along the prime meridian, both
        // legDegrees long, meeting at a right angle at the origin.
        return propagate(new TurnAfterWaypointProcedure(point(-legDegrees, 0.0), RADIUS, SPEED), turn,
                         new TurnAfterWaypointProcedure(point(0.0, legDegrees), RADIUS, SPEED));
    }

    /** Position, heading and total speed of the route at the time match the state's. */
    private void assertStateAt(Motion1<Cartesian> state, double expectedHeading, PropagatedRoute route, JulianDate time) {
        // Position within 1 mm and heading within 1e-8 rad of the state.
        assertEquals(0.0, Cartesian.subtract(position(route, time), state.getValue()).getMagnitude(), 1e-3);
        assertEquals(expectedHeading, heading(route, time), 1e-8);
        ScalarEvaluator totalSpeed = new ScalarRouteTotalSpeed(route, new EllipsoidTerrainProvider()).getEvaluator(new EvaluatorGroup());
        // Total speed includes the vertical part, so it is compared with the full magnitude of the
        // state's velocity.
        assertEquals(state.getFirstDerivative().getMagnitude(), totalSpeed.evaluate(time), 1e-6);
    }

    private static Cartographic point(double longitudeDegrees, double latitudeDegrees) {
        // Degrees are converted to radians and every point is placed at HEIGHT.
        return new Cartographic(Math.toRadians(longitudeDegrees), Math.toRadians(latitudeDegrees), HEIGHT);
    }

    private static PropagatedRoute propagate(RouteSegment... segments) {
        return new RoutePropagator(segments).propagateFromTime(EPOCH);
    }

    private EllipsoidRhumbLine rhumb(Cartographic from, Cartographic to) {
        return new EllipsoidRhumbLine(earth, from, to);
    }

    private static double duration(ParametricRouteSegment segment) {
        // A segment's duration is the total time of its profile geometry in seconds. startOf
        // depends on this matching the route's timeline.
        return segment.getProfileGeometry().getTotalTime().getTotalSeconds();
    }

    /** The time at which the route enters the segment of the given procedure. */
    private static JulianDate startOf(PropagatedRoute route, RouteSegment procedure) {
        // The target is compared by identity while the segments are walked in order and their
        // durations added. The segments are taken to follow one another with no gaps.
        ParametricRouteSegment target = route.getSegment(procedure);
        JulianDate time = route.getStart();
        for (ParametricRouteSegment segment : route.getSegments()) {
            if (segment == target) {
                return time;
            }
            time = time.addSeconds(duration(segment));
        }
        // Reached only when the procedure's segment is not among the route's segments.
        throw new AssertionError("segment not in route");
    }

    private static Cartesian position(PropagatedRoute route, JulianDate time) {
        // Each call builds a new evaluator in its own group, so helper calls do not depend on one
        // another.
        PointEvaluator evaluator = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        return evaluator.evaluate(time);
    }

    private Cartographic cartographic(PropagatedRoute route, JulianDate time) {
        // Converts on the Earth's ellipsoid, so this helper does not fit the sphere route.
        return earth.cartesianToCartographic(position(route, time));
    }

    private static double heading(PropagatedRoute route, JulianDate time) {
        ScalarEvaluator evaluator = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        return evaluator.evaluate(time);
    }

    private static double headingRate(PropagatedRoute route, JulianDate time) {
        ScalarEvaluator evaluator = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        return evaluator.evaluate(time, 1).getFirstDerivative();
    }

    /** Rate of change of the height above the ellipsoid. */
    private static double heightRate(PropagatedRoute route, JulianDate time) {
        // Height uses an ellipsoid terrain, so the rate is that of height above the ellipsoid.
        ScalarEvaluator evaluator = new ScalarRouteHeight(route, new EllipsoidTerrainProvider()).getEvaluator(new EvaluatorGroup());
        return evaluator.evaluate(time, 1).getFirstDerivative();
    }

    private double distanceTo(Cartographic point, PropagatedRoute route, JulianDate time) {
        // Straight-line Cartesian distance to the point, including its height, on the Earth's
        // ellipsoid.
        return Cartesian.subtract(position(route, time), earth.cartographicToCartesian(point)).getMagnitude();
    }

    private void assertAt(Cartographic expected, PropagatedRoute route, JulianDate time) {
        assertEquals(0.0, distanceTo(expected, route, time), 1e-3);
    }

    /** The time in [from, to] at which the route comes closest to the point (golden-section search). */
    private JulianDate closestApproach(Cartographic point, PropagatedRoute route, JulianDate from, JulianDate to) {
        // Golden-section ratio ≈ 0.618. [a, b] is a window in seconds after from that shrinks by
        // this factor on each step.
        double ratio = (Math.sqrt(5.0) - 1.0) / 2.0;
        double a = 0.0;
        double b = from.secondsDifference(to);
        // The search assumes the distance has a single minimum in the window. A 30 s window needs
        // about 41 steps to fall below 1e-7 s.
        while (b - a > 1e-7) {
            double c = b - ratio * (b - a);
            double d = a + ratio * (b - a);
            // The sub-interval holding the smaller of the two probe distances is kept. Both probes
            // are re-evaluated on every step.
            if (distanceTo(point, route, from.addSeconds(c)) < distanceTo(point, route, from.addSeconds(d))) {
                b = d;
            } else {
                a = c;
            }
        }
        // The midpoint of the final window is returned.
        return from.addSeconds(0.5 * (a + b));
    }
}
