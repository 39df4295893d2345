/*
 * Exercises vertical procedures and profiles by propagating routes and then sampling them with
 * height, speed and position evaluators. Each test builds procedures or profile connections and
 * propagates them from one fixed epoch. It then either checks the reported configuration errors
 * and statuses, or compares evaluated heights, rates, speeds and surface points with values worked
 * out from the inputs. Times are kept as seconds from the route start. The helpers turn those
 * seconds into dates and find where a procedure's segment begins by summing the durations of the
 * segments before it. Small terrain providers model hills, a ramp and a plateau on the Earth's
 * ellipsoid.
 */
package agi.foundation.routedesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.ScalarRouteHeight;
import agi.foundation.geometry.ScalarRouteSurfaceSpeed;
import agi.foundation.geometry.ScalarRouteTotalSpeed;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.routedesign.advanced.CompositeProfileSegment;
import agi.foundation.routedesign.advanced.ConnectionConfigurationResult;
import agi.foundation.routedesign.advanced.ConstantHeightSegment;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.SpeedConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.StaticRouteProfile;
import agi.foundation.routedesign.advanced.SurfaceCurveSegment;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Vertical procedures and profiles (jobs J11-J17), run through the propagator as a caller runs them.
 * The stand-in's mean sea level is the ellipsoid, so heights on the ellipsoid reference are ellipsoid heights.
 */
@ExtendWith(LicensedTestExtension.class)
class VerticalJobsTest {

    /**
     * Every route in these tests starts at this epoch. The checked times are offsets from the
     * route start, not from this date.
     */
    private static final JulianDate EPOCH = new JulianDate(2451545, 0.0);
    /** Positions are compared to about a centimetre: the rhumb lines agree far better than that. */
    private static final double POSITION_TOLERANCE = 0.01;

    // ---------------------------------------------------------------- J11

    @Test
    void heightTransitionClimbsAndDescendsInWholeLoopsWithinTheVerticalLimits() {
        // Ascent limit 10 m/s, descent limit 6 m/s: each direction has its own limit.
        checkHeightTransition(1000.0, 3000.0, 10.0);
        // A 1000 m descent at the 6 m/s limit, the third argument of the dynamics built in the
        // helper.
        checkHeightTransition(3000.0, 2000.0, 6.0);
    }

    /**
     * Flies a waypoint at h0, then the height transition from h0 to h1, then a waypoint at h1. It
     * checks the transition's end heights, its peak vertical rate against the limit passed for
     * that direction, its total speed at the midpoint, and its whole-loop count. The caller has to
     * pass the limit that matches the direction of the height change.
     */
    private static void checkHeightTransition(double h0, double h1, double limit) {
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        double v = 100.0;
        double r = 1000.0;
        // The first and third arguments are the ascent and descent rate limits the callers' limits
        // match: 10 m/s up and 6 m/s down.
        ProfileDynamics dynamics = new ProfileDynamics(10.0, 5.0, 6.0, 5.0, 2.0, 2.0);
        HeightTransitionProcedure loops = new HeightTransitionProcedure(ellipsoid, at(-75.0, 40.0, h0), r, dynamics,
                new ProfileSpeed(v, SpeedReference.TOTAL), h0, h1);
        PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(at(-75.2, 40.0, h0), r, v), loops,
                new TurnAfterWaypointProcedure(at(-74.8, 40.1, h1), r, v)).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        // start and stop are seconds from the route start, so they bracket only the transition and
        // not the legs around it.
        double start = segmentStart(route, loops);
        double stop = start + duration(route, loops);
        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        assertEquals(h0, height.evaluate(time(route, start)), 1e-6);
        assertEquals(h1, height.evaluate(time(route, stop)), 1e-6);
        // The rate is only sampled every 0.5 s by maxAbsRate, so an excess between samples would
        // not be seen. The 1e-9 allowance absorbs rounding.
        assertTrue(maxAbsRate(height, route, start, stop) <= limit + 1e-9);
        assertEquals(v, new ScalarRouteTotalSpeed(route, ellipsoid).getEvaluator(new EvaluatorGroup())
                .evaluate(time(route, (start + stop) / 2.0)), 1e-9);

        // Whole loops: the fewest loops of 2*pi*r that hold the horizontal run of the height change at the
        // limiting slope limit/v; the turn onto the outgoing leg adds less than one more loop.
        double circumference = 2.0 * Math.PI * r;
        // Horizontal run at the limiting slope limit/v. For the climb this is 2000 * 100 / 10 =
        // 20000 m, about 3.18 loops of 6283 m, so 4. For the descent it is 1000 * 100 / 6 ≈ 16667
        // m, about 2.65 loops, so 3.
        double run = Math.abs(h1 - h0) * v / limit;
        // Taking the floor of the flown distance over one loop lets the extra turn onto the
        // outgoing leg add up to one loop without changing the count.
        assertEquals(Math.ceil(run / circumference), Math.floor(route.getSegment(loops).getSurfaceDistance() / circumference));
    }

    // ---------------------------------------------------------------- J12

    @Test
    void takeoffRollsFromTheRunwayStartThenClimbsAtTheAngleOnTheRunwayHeading() {
        // The runway surface is 250 m above the ellipsoid. Heights are read against this terrain
        // below, so 0 means on the runway.
        TerrainProvider runway = new Plateau(250.0);
        double heading = Math.toRadians(30.0);
        double roll = 1200.0;
        double v0 = 10.0;
        double vT = 60.0;
        double climb = Math.toRadians(8.0);
        double h1 = 400.0;
        Cartographic start = at(-75.0, 40.0, 0.0);
        TakeoffProcedure takeoff = new TakeoffProcedure(runway, start.getLongitude(), start.getLatitude(), 0.0, h1, heading, roll, climb,
                5.0, 5.0, v0, vT, 1000.0);
        // A waypoint 15 km out along the runway heading, so the climb-out continues straight ahead
        // towards it.
        Cartographic ahead = new EllipsoidRhumbLine(earth(), start, heading, 15000.0).getFinalPoint();
        PropagatedRoute route = new RoutePropagator(takeoff,
                new TurnAfterWaypointProcedure(ahead.getLongitude(), ahead.getLatitude(), 1000.0, vT, h1, runway)).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        ScalarEvaluator aboveRunway = new ScalarRouteHeight(route, runway).getEvaluator(new EvaluatorGroup());
        // With constant acceleration the average roll speed is (10 + 60) / 2 = 35 m/s. The 1200 m
        // roll therefore takes 2400 / 70 ≈ 34.29 s, and a = (3600 - 100) / 2400 ≈ 1.458 m/s^2.
        double rollTime = 2.0 * roll / (v0 + vT);
        double acceleration = (vT * vT - v0 * v0) / (2.0 * roll);
        double halfRoll = rollTime / 2.0;
        assertSurfacePoint(start, route, 0.0);
        // Distance at half the roll time from s = v0 t + a t^2 / 2: 10 * 17.14 + 0.5 * 1.458 *
        // 17.14^2 ≈ 171.4 + 214.3 = 385.7 m. That is less than half the roll, because the speed
        // keeps rising.
        assertSurfacePoint(new EllipsoidRhumbLine(earth(), start, heading, v0 * halfRoll + 0.5 * acceleration * halfRoll * halfRoll).getFinalPoint(),
                route, halfRoll);
        assertSurfacePoint(new EllipsoidRhumbLine(earth(), start, heading, roll).getFinalPoint(), route, rollTime);
        // At the end of the roll the vehicle is still on the runway surface, with zero height
        // above it.
        assertEquals(0.0, aboveRunway.evaluate(time(route, rollTime)), 1e-6);

        // The takeoff is the route's first segment, so its duration is also its stop in seconds
        // from the route start.
        double stop = duration(route, takeoff);
        // Midway through the climb, the rate above the runway must be vT sin(climb) = 60 sin 8° ≈
        // 8.35 m/s.
        assertEquals(vT * Math.sin(climb), aboveRunway.evaluate(time(route, (rollTime + stop) / 2.0), 1).getFirstDerivative(), 1e-6);
        assertEquals(h1, aboveRunway.evaluate(time(route, stop)), 1e-6);
        Cartographic end = surfacePoint(route, stop);
        // The rhumb line from the runway start to the climb's end must keep the runway heading to
        // 1e-8 rad, so the roll and the climb share one heading.
        assertEquals(heading, new EllipsoidRhumbLine(earth(), start, end).getHeading(), 1e-8);
    }

    @Test
    void takeoffEntryTurnStaysOnARaisedRunway() {
        // Taxi to the runway start from the south-west, so the takeoff adds a turn onto the runway heading
        // before the roll. The runway is 250 m above the ellipsoid: the turn must stay on it, not 250 m above it.
        TerrainProvider runway = new Plateau(250.0);
        double roll = 1200.0;
        double v0 = 10.0;
        double vT = 60.0;
        TakeoffProcedure takeoff = new TakeoffProcedure(runway, Math.toRadians(-75.0), Math.toRadians(40.0), 0.0, 400.0, 0.0, roll,
                Math.toRadians(8.0), 5.0, 5.0, v0, vT, 1000.0);
        // A 20 m radius keeps the entry turn to a couple of seconds, well inside the ten seconds
        // checked below.
        takeoff.setTurningRadiusBeforeTakeoff(20.0);
        // The taxi waypoint is south-west of the runway start, at height 0 on the plateau. The
        // takeoff heading passed is 0 rad, due north, so the takeoff must turn before it rolls.
        PropagatedRoute route = new RoutePropagator(
                new TurnAfterWaypointProcedure(Math.toRadians(-75.01), Math.toRadians(39.99), 20.0, v0, 0.0, runway), takeoff)
                .propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        // Taxi, entry turn (about 2 s) and the start of the roll (2 * roll / (v0 + vT), about 34 s) are all on the ground.
        ScalarEvaluator aboveRunway = new ScalarRouteHeight(route, runway).getEvaluator(new EvaluatorGroup());
        // Ten seconds into the takeoff segment is well inside the roll of about 34 s, so every
        // sample up to this point should be on the ground.
        double groundEnd = segmentStart(route, takeoff) + 10.0;
        // Samples every 0.1 s from the route start, covering the taxi leg, the entry turn and the
        // early roll.
        for (double t = 0.0; t <= groundEnd; t += 0.1) {
            assertEquals(0.0, aboveRunway.evaluate(time(route, t)), 1e-6, "height above the runway at " + t + " s");
        }
    }

    // ---------------------------------------------------------------- J13

    @Test
    void landingGlidesOntoTheRunwayStartThenRollsAndRefusesAClimb() {
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        Cartographic runwayStart = at(-75.0, 40.0, 0.0);
        double heading = Math.toRadians(60.0);
        double roll = 1500.0;
        double h0 = 300.0;
        double angle = Math.toRadians(3.0);
        double vA = 70.0;
        double vF = 10.0;
        // Ascent and descent limits are both 10 m/s here. The 3° glide at 70 m/s needs only about
        // 3.7 m/s of descent.
        ProfileDynamics dynamics = new ProfileDynamics(10.0, 3.0, 10.0, 3.0, 2.0, 2.0);
        // The fifth argument is the touchdown height. The climbing case below sets it above h0.
        LandingProcedure landing = new LandingProcedure(runwayStart, heading, roll, h0, 0.0, angle, dynamics, vA, vF, 1000.0);
        // The approach waypoint is 20 km back from the runway start on the reciprocal heading
        // (heading + pi), at the approach height h0. This lines the glide up with the runway.
        Cartographic approach = new EllipsoidRhumbLine(earth(), runwayStart, heading + Math.PI, 20000.0).getFinalPoint();
        PropagatedRoute route = new RoutePropagator(
                new TurnAfterWaypointProcedure(new Cartographic(approach.getLongitude(), approach.getLatitude(), h0), 1000.0, vA), landing)
                .propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        double start = segmentStart(route, landing);
        double stop = start + duration(route, landing);
        // Touchdown time counted back from the end: rolling at constant deceleration from 70 to 10
        // m/s over 1500 m takes 2 * 1500 / 80 = 37.5 s.
        double touchdown = stop - 2.0 * roll / (vA + vF);
        // Halfway down the glide, the height falls at vA sin(angle) = 70 sin 3° ≈ 3.66 m/s.
        assertEquals(-vA * Math.sin(angle), height.evaluate(time(route, (start + touchdown) / 2.0), 1).getFirstDerivative(), 1e-6);
        assertSurfacePoint(runwayStart, route, touchdown);
        assertEquals(0.0, height.evaluate(time(route, touchdown)), 1e-6);
        // The landing ends the roll distance down the runway heading from the runway start.
        assertSurfacePoint(new EllipsoidRhumbLine(earth(), runwayStart, heading, roll).getFinalPoint(), route, stop);
        // The landing is the last segment, so the route's stop is where the final speed vF is
        // reached.
        assertEquals(vF, new ScalarRouteTotalSpeed(route, ellipsoid).getEvaluator(new EvaluatorGroup()).evaluate(route.getStop()), 1e-6);

        // The same landing with a touchdown height 1 m above the approach height would need a
        // climb. Propagation must throw PropertyInvalidException instead of returning a route.
        LandingProcedure climbing = new LandingProcedure(runwayStart, heading, roll, h0, h0 + 1.0, angle, dynamics, vA, vF, 1000.0);
        assertThrows(PropertyInvalidException.class, () -> new RoutePropagator(
                new TurnAfterWaypointProcedure(new Cartographic(approach.getLongitude(), approach.getLatitude(), h0), 1000.0, vA), climbing)
                .propagateFromTime(EPOCH));
    }

    // ---------------------------------------------------------------- J14

    @Test
    void constantHeightProfileHoldsHeightAndSpeedOnBothReferences() {
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        // The first curve holds 1500 m above the surface shape at 80 m/s. The second holds 2000 m
        // above mean sea level at 90 m/s. Both references measure from the ellipsoid here, so the
        // ellipsoid evaluator must read 1500 and 2000.
        SurfaceCurveProcedure first = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-75.0, 40.0, 0.0), at(-74.9, 40.05, 0.0)), 1000.0,
                new ConstantHeightProfile(80.0, 1500.0, RouteHeightReference.SURFACE_SHAPE));
        SurfaceCurveProcedure second = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-74.8, 40.1, 0.0), at(-74.7, 40.1, 0.0)), 1000.0,
                new ConstantHeightProfile(90.0, 2000.0, RouteHeightReference.MEAN_SEA_LEVEL));
        PropagatedRoute route = new RoutePropagator(first, second).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        checkConstant(route, first, 1500.0, 80.0);
        checkConstant(route, second, 2000.0, 90.0);
    }

    /**
     * Checks that the procedure's segment lasts its surface distance divided by v. It also checks
     * that the height above the ellipsoid and the total speed equal h and v at eleven evenly
     * spaced times, from the segment's start to its end inclusive.
     */
    private static void checkConstant(PropagatedRoute route, RouteSegment procedure, double h, double v) {
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        ScalarEvaluator speed = new ScalarRouteTotalSpeed(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        double start = segmentStart(route, procedure);
        double length = duration(route, procedure);
        // Time is distance over speed: the curve is flown level at v.
        assertEquals(route.getSegment(procedure).getSurfaceDistance() / v, length, 1e-6);
        for (int i = 0; i <= 10; ++i) {
            JulianDate t = time(route, start + length * i / 10.0);
            assertEquals(h, height.evaluate(t), 1e-6);
            assertEquals(v, speed.evaluate(t), 1e-6);
        }
    }

    // ---------------------------------------------------------------- J15

    @Test
    void standardTransitionJoinsHeightsWithinTheRatesOrReportsTheViolation() {
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        // Ascent limit 10 m/s and descent limit 8 m/s. The two 3.0 values and the 2.0 thrust rates
        // do not enter the checks here.
        ProfileDynamics dynamics = new ProfileDynamics(10.0, 3.0, 8.0, 3.0, 2.0, 2.0);
        ProfileSpeed speed = new ProfileSpeed(100.0, SpeedReference.TOTAL);
        // Built without fixed heights, this connection takes its start and end heights from the
        // legs around it, here 1000 m and 3000 m.
        ProfileRouteConnection climb = new ProfileRouteConnection(earth(), new StandardTransitionProfile(dynamics, speed, ellipsoid));
        PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(at(-75.0, 40.0, 1000.0), 1000.0, 100.0), climb,
                new TurnAfterWaypointProcedure(at(-74.7, 40.0, 3000.0), 1000.0, 100.0)).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());
        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        double stop = duration(route, climb);
        assertEquals(1000.0, height.evaluate(route.getStart()), 1e-6);
        assertEquals(3000.0, height.evaluate(time(route, stop)), 1e-6);
        assertEquals(3000.0, height.evaluate(route.getStop()), 1e-6);
        // Ten metres per second is the ascent limit, the dynamics' first argument.
        assertTrue(maxAbsRate(height, route, 0.0, stop) <= 10.0 + 1e-9);

        // Fixed heights 3000 -> 1000 over about 17 km need about 11.7 m/s of descent; the limit is 8.
        SurfaceCurveProcedure steep = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-75.0, 40.0, 0.0), at(-74.8, 40.0, 0.0)), 1000.0,
                new StandardTransitionProfile(dynamics, speed, 3000.0, 0.0, 1000.0, 0.0, ellipsoid));
        // A single procedure with fixed heights has no connection. The violation is therefore
        // reported in the procedure's own result, the first in the list.
        route = new RoutePropagator(steep).propagateFromTime(EPOCH);
        assertTrue(route.getHasConfigurationErrors());
        assertEquals(HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS,
                route.getProcedureConfigurationResults().get(0).getProfileResult().getHeightConfigurationResult().getConnectionStatus());
    }

    @Test
    void standardTransitionReportsADescentThatSpeedsUpPastTheDescentLimit() {
        // Descending 2000 m over about 17 km while speeding up from 60 to 120 m/s: the descent rate grows
        // from about 8 to about 14 m/s, past the 8 m/s limit, so the connection must report it.
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        ProfileDynamics dynamics = new ProfileDynamics(10.0, 3.0, 8.0, 3.0, 1.0, 1.0);
        TurnAfterWaypointProcedure high = new TurnAfterWaypointProcedure(at(-75.0, 40.0, 3000.0), 1000.0, 60.0);
        // The profiles pin the legs at 60 m/s and 120 m/s, so the connection between them changes
        // speed while it descends.
        high.setProfile(new ConstantHeightProfile(60.0, 3000.0, RouteHeightReference.SURFACE_SHAPE));
        TurnAfterWaypointProcedure low = new TurnAfterWaypointProcedure(at(-74.8, 40.0, 1000.0), 1000.0, 120.0);
        low.setProfile(new ConstantHeightProfile(120.0, 1000.0, RouteHeightReference.SURFACE_SHAPE));
        ProfileRouteConnection descent = new ProfileRouteConnection(earth(),
                new StandardTransitionProfile(dynamics, new ProfileSpeed(100.0, SpeedReference.TOTAL), ellipsoid));
        PropagatedRoute route = new RoutePropagator(high, descent, low).propagateFromTime(EPOCH);

        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        // The sampled descent rate must really exceed the 8 m/s limit, so the reported status
        // reflects an actual excess.
        assertTrue(maxAbsRate(height, route, 0.0, duration(route, descent)) > 8.0);
        assertTrue(route.getHasConfigurationErrors());
        // Connection results are read separately from procedure results. The descent is the
        // route's only connection, hence index 0.
        ConnectionConfigurationResult result = route.getConnectionConfigurationResults().get(0);
        assertEquals(HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS, result.getProfileResult().getHeightConfigurationResult().getConnectionStatus());
    }

    @Test
    void standardTransitionWithNoRoomForItsInclinesIsFlagged() {
        // 600 -> 2000 m at fixed heights over 3.3 km needs about 31 m/s of climb; the limit is 12.
        StandardTransitionProfile profile = new StandardTransitionProfile(new ProfileDynamics(12.0, 2.5, 9.0, 2.5, 1.5, 1.5),
                new ProfileSpeed(80.0, SpeedReference.TOTAL), 600.0, 0.0, 2000.0, 0.0, new EllipsoidTerrainProvider());
        // The same fixed heights flown over too short a curve. Here the expected status is
        // NO_HEIGHT_CONNECTION_POSSIBLE, not VIOLATES_PROFILE_DYNAMICS.
        profile.setUseDirectTransition(false);
        // The curve runs 0.03° north along a meridian, about 3.3 km, with a 1500 m turning radius.
        SurfaceCurveProcedure curve = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(139.3, 35.0, 0.0), at(139.3, 35.03, 0.0)), 1500.0, profile);
        PropagatedRoute route = new RoutePropagator(curve).propagateFromTime(EPOCH);
        assertTrue(route.getHasConfigurationErrors());
        assertEquals(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE,
                route.getProcedureConfigurationResults().get(0).getProfileResult().getHeightConfigurationResult().getConnectionStatus());
    }

    @Test
    void transitionsWithNoRoomForTheirInclinesKeepTheirSurfaceSpeed() {
        // As above, but the speed is a surface speed: the straight fallback segment must fly 80 m/s along the
        // surface, not 80 m/s reduced again by the cosine of its 23 degree slope (73.7 m/s).
        StandardTransitionProfile standard = new StandardTransitionProfile(new ProfileDynamics(12.0, 2.5, 9.0, 2.5, 1.5, 1.5),
                new ProfileSpeed(80.0, SpeedReference.SURFACE), 600.0, 0.0, 2000.0, 0.0, new EllipsoidTerrainProvider());
        standard.setUseDirectTransition(false);
        // No thrust and 0.5 m/s^2 bends leave the prescribed-acceleration profile no incline either.
        PrescribedAccelerationTransitionProfile prescribed = new PrescribedAccelerationTransitionProfile(0.0, 0.5, 0.5,
                new ProfileSpeed(80.0, SpeedReference.SURFACE), 600.0, 0.0, 2000.0, 0.0, new EllipsoidTerrainProvider());
        // Both profiles fly the same curve and must pass the same speed and duration checks.
        for (RouteProfile profile : new RouteProfile[] { standard, prescribed }) {
            SurfaceCurveProcedure curve = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(139.3, 35.0, 0.0), at(139.3, 35.03, 0.0)), 1500.0, profile);
            PropagatedRoute route = new RoutePropagator(curve).propagateFromTime(EPOCH);
            assertTrue(route.getHasConfigurationErrors());
            // The surface speed evaluator takes no terrain, so it measures speed along the surface
            // rather than along the slope.
            ScalarEvaluator speed = new ScalarRouteSurfaceSpeed(route).getEvaluator(new EvaluatorGroup());
            assertEquals(80.0, speed.evaluate(route.getStart()), 1e-6);
            // A duration equal to surface distance / 80 shows that the whole segment, not just its
            // start, flies 80 m/s along the surface.
            assertEquals(route.getSegment(curve).getSurfaceDistance() / 80.0, duration(route, curve), 1e-6);
        }
    }

    @Test
    void standardTransitionTakesOverTheVerticalRateOfALegOverSlopingTerrain() {
        // The first leg flies 500 m above terrain that rises 5 m per 100 m eastward, so at 100 m/s it climbs at
        // about 5 m/s above the ellipsoid; the connection on the ellipsoid must start at that rate, not at -5 m/s.
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        // This leg flies 500 m above the ramp. A 0.05 grade rises 5 m per 100 m eastward, so at
        // 100 m/s east the height above the ellipsoid grows at about 5 m/s.
        SurfaceCurveProcedure overRamp = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-75.0, 40.0, 0.0), at(-74.95, 40.0, 0.0)), 1000.0,
                new ConstantHeightProfile(100.0, 500.0, new Ramp(0.05)));
        ProfileRouteConnection connection = new ProfileRouteConnection(earth(),
                new StandardTransitionProfile(new ProfileDynamics(20.0, 3.0, 20.0, 3.0, 2.0, 2.0), new ProfileSpeed(100.0, SpeedReference.TOTAL), ellipsoid));
        SurfaceCurveProcedure level = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-74.85, 40.0, 0.0), at(-74.8, 40.0, 0.0)), 1000.0,
                new ConstantHeightProfile(100.0, 1000.0, RouteHeightReference.SURFACE_SHAPE));
        PropagatedRoute route = new RoutePropagator(overRamp, connection, level).propagateFromTime(EPOCH);
        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        double join = segmentStart(route, connection);
        // Rates 1 ms either side of the join come from the leg and from the connection
        // respectively. They must agree to within 0.05 m/s.
        double before = height.evaluate(time(route, join - 1e-3), 1).getFirstDerivative();
        double after = height.evaluate(time(route, join + 1e-3), 1).getFirstDerivative();
        assertEquals(5.0, before, 0.05);
        assertEquals(before, after, 0.05);
    }

    @Test
    void levelTransitionWithOnlyThrustAccelerationSpeedsUpThenHoldsTheSpeed() {
        // No thrust deceleration, so the speed plan has a single phase: 80 -> 100 m/s at 1 m/s^2 (20 s, 1800 m),
        // then 100 m/s for the rest of the leg.
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        // The last argument, thrust deceleration, is 0. Only the 1 m/s^2 thrust acceleration
        // remains for the speed plan.
        StandardTransitionProfile level = new StandardTransitionProfile(new ProfileDynamics(10.0, 3.0, 8.0, 3.0, 1.0, 0.0),
                new ProfileSpeed(100.0, SpeedReference.TOTAL), ellipsoid);
        level.setUseDirectTransition(false);
        ProfileRouteConnection connection = new ProfileRouteConnection(earth(), level);
        Cartographic from = at(-75.0, 40.0, 1000.0);
        Cartographic to = at(-74.8, 40.0, 1000.0);
        PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(from, 1000.0, 80.0), connection,
                new TurnAfterWaypointProcedure(to, 1000.0, 100.0)).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        double length = new EllipsoidRhumbLine(earth(), from, to).getSurfaceDistance();
        // Worked duration: 20 s at 1 m/s^2 from 80 to 100 m/s covers (80 + 100) / 2 * 20 = 1800 m.
        // The rest of the surface length is flown at 100 m/s.
        assertEquals(20.0 + (length - 1800.0) / 100.0, duration(route, connection), 1e-6);
        ScalarEvaluator speed = new ScalarRouteTotalSpeed(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        // At 10 s the speed is 80 + 1 * 10 = 90 m/s. The connection starts at the route start, so
        // route time is connection time.
        assertEquals(90.0, speed.evaluate(time(route, 10.0)), 1e-9);
        assertEquals(100.0, speed.evaluate(time(route, 60.0)), 1e-9);
        // At 60 s, 40 s after acceleration ends, the vehicle is 1800 + 100 * 40 = 5800 m along the
        // rhumb line.
        assertSurfacePoint(new EllipsoidRhumbLine(earth(), from, to).interpolateUsingSurfaceDistance(1800.0 + 100.0 * 40.0), route, 60.0);
        assertSurfacePoint(to, route, duration(route, connection));
    }

    // ---------------------------------------------------------------- J16

    @Test
    void prescribedAccelerationChangesTheSpeedAtTheGivenAcceleration() {
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        double a = 0.5;
        double v0 = 100.0;
        // Level (the constant-height branch) and climbing (the incline branch).
        for (double h1 : new double[] { 1000.0, 2000.0 }) {
            Cartographic from = at(-75.0, 40.0, 1000.0);
            Cartographic to = at(-74.8, 40.0, h1);
            ProfileRouteConnection connection = new ProfileRouteConnection(earth(),
                    new PrescribedAccelerationTransitionProfile(a, 50.0, 50.0, v0, ellipsoid));
            PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(from, 1000.0, v0), connection,
                    new TurnAfterWaypointProcedure(to, 1000.0, v0)).propagateFromTime(EPOCH);
            assertFalse(route.getHasConfigurationErrors());

            double surface = new EllipsoidRhumbLine(earth(), from, to).getSurfaceDistance();
            // Straight-line path length including the climb. For h1 = 2000 this is the hypotenuse
            // of about 17.1 km and 1000 m. For the level case it is just the surface distance.
            double distance = Math.hypot(surface, h1 - 1000.0);
            double stop = duration(route, connection);
            double finalSpeed = new ScalarRouteTotalSpeed(route, ellipsoid).getEvaluator(new EvaluatorGroup()).evaluate(time(route, stop));
            // The pitch-up and push-over bends (about 0.3 s at 50 m/s^2) are flown without thrust, which costs
            // about 0.15 m/s against the straight-line estimate.
            assertEquals(Math.sqrt(v0 * v0 + 2.0 * a * distance), finalSpeed, 0.25);
            // The connection must still end exactly at h1, whatever speed it reaches.
            assertEquals(h1, new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup()).evaluate(time(route, stop)), 1e-6);
        }

        // A deceleration of 3 m/s^2 up a 1000 m climb over 13 km is more than the platform allows: the
        // profile's own diagnostic is reported.
        PropagatedRoute route = new RoutePropagator(
                new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(139.6, 34.95, 0.0), at(139.6, 35.0, 0.0)), 1500.0, 60.0, 1200.0, RouteHeightReference.SURFACE_SHAPE),
                new ProfileRouteConnection(earth(), new PrescribedAccelerationTransitionProfile(-3.0, 15.0, 15.0, 60.0, ellipsoid)),
                new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(139.6, 35.12, 0.0), at(139.6, 35.17, 0.0)), 1500.0, 60.0, 2200.0, RouteHeightReference.SURFACE_SHAPE))
                .propagateFromTime(EPOCH);
        // Here the violation is a configuration error, not an exception, unlike the climbing
        // landing above.
        assertTrue(route.getHasConfigurationErrors());
        // The speed result, not the height result, carries the deceleration violation.
        SpeedConfigurationResult speed = route.getConnectionConfigurationResults().get(0).getProfileResult().getSpeedConfigurationResult();
        assertEquals(SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS, speed.getConnectionStatus());
        // String.valueOf turns a null data object into the text "null", so a missing diagnostic
        // fails the check instead of throwing.
        assertTrue(String.valueOf(speed.getData()).contains("deceleration"));
    }

    @Test
    void prescribedAccelerationStartsAtItsGivenHeightRate() {
        // The nine-argument constructor's rates are the profile's end rates: it starts climbing at 5 m/s and
        // levels off at 2000 m.
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        // Heights and rates come in pairs: start at 1000 m climbing at 5 m/s, end at 2000 m with
        // zero rate. The two 5.0 values before the speed are the bend accelerations.
        PrescribedAccelerationTransitionProfile profile = new PrescribedAccelerationTransitionProfile(0.5, 5.0, 5.0,
                new ProfileSpeed(100.0, SpeedReference.TOTAL), 1000.0, 5.0, 2000.0, 0.0, ellipsoid);
        PropagatedRoute route = new RoutePropagator(new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-75.0, 40.0, 0.0), at(-74.8, 40.0, 0.0)),
                1500.0, profile)).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());
        ScalarEvaluator height = new ScalarRouteHeight(route, ellipsoid).getEvaluator(new EvaluatorGroup());
        assertEquals(1000.0, height.evaluate(route.getStart()), 1e-6);
        // Evaluating with order 1 yields the first time derivative, here the start's vertical
        // rate.
        assertEquals(5.0, height.evaluate(route.getStart(), 1).getFirstDerivative(), 1e-6);
        assertEquals(2000.0, height.evaluate(route.getStop()), 1e-6);
        assertEquals(0.0, height.evaluate(route.getStop(), 1).getFirstDerivative(), 1e-6);
    }

    // ---------------------------------------------------------------- J17

    @Test
    void terrainAvoidanceStaysAboveTheMinimumHeightOverTheTerrain() {
        TerrainProvider hills = new Hills();
        ProfileDynamics dynamics = new ProfileDynamics(15.0, 3.0, 15.0, 3.0, 2.0, 2.0);
        double minimum = 150.0;
        // The third argument is the 100 m sampling distance, which setSamplingDistance changes
        // below. The two 200 values match the waypoints' heights, which are near the ellipsoid far
        // from the hills.
        TerrainAvoidanceProfile profile = new TerrainAvoidanceProfile(hills, minimum, 100.0, 200.0, 200.0, dynamics, 100.0);
        ProfileRouteConnection connection = new ProfileRouteConnection(earth(), profile);
        TurnAfterWaypointProcedure from = new TurnAfterWaypointProcedure(at(-75.0, 40.0, 200.0), 1000.0, 100.0);
        TurnAfterWaypointProcedure to = new TurnAfterWaypointProcedure(at(-74.7, 40.0, 200.0), 1000.0, 100.0);
        PropagatedRoute route = new RoutePropagator(from, connection, to).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        // Checked where the profile samples the terrain, every 100 m along the connection, against the terrain
        // itself: no sample is below the minimum, and over the hills the profile comes down to it. (Between
        // samples the terrain is not seen, so over a hill top the clearance may dip a little.)
        ParametricRouteSegment flown = route.getSegment(connection);
        double start = segmentStart(route, connection);
        double lowest = Double.POSITIVE_INFINITY;
        for (double s = 0.0; s <= flown.getSurfaceDistance(); s += 100.0) {
            // getTotalTime(s) gives the time since the segment's start at surface distance s,
            // which is added to the segment's route offset.
            Cartographic p = surfacePoint(route, start + flown.getProfileGeometry().getTotalTime(s).getTotalSeconds());
            // Clearance is the route height minus the terrain height at that same point, so the
            // route's lowest clearance is tracked.
            lowest = Math.min(lowest, p.getHeight() - hills.getHeightRelativeToShape(p.getLongitude(), p.getLatitude()));
        }
        // The lowest clearance must equal the minimum, not just stay above it: over the hills the
        // profile descends to exactly 150 m.
        assertEquals(minimum, lowest, 1e-6);

        // A zero sampling distance is rejected with PropertyInvalidException when the same
        // procedures are propagated again.
        profile.setSamplingDistance(0.0);
        assertThrows(PropertyInvalidException.class, () -> new RoutePropagator(from, connection, to).propagateFromTime(EPOCH));
    }

    @Test
    void terrainAvoidanceLiftsTheEndToTheMinimumHeightWhenTheCurveIsWholeSamplesLong() {
        // 3000 m up the flank of the 600 m hill, sampled every 1000 m: the last sample is the curve's end. The
        // end, asked for 100 m above the terrain, must be lifted to the 150 m minimum there.
        TerrainProvider hills = new Hills();
        TerrainAvoidanceProfile profile = new TerrainAvoidanceProfile(hills, 150.0, 1000.0, 150.0, 100.0,
                new ProfileDynamics(15.0, 3.0, 15.0, 3.0, 2.0, 2.0), 100.0);
        // The curve starts 0.05° (about 4.26 km) west of the 600 m hill's centre and heads east
        // (pi / 2) for 3000 m, ending about 1.26 km short of the peak. 3000 m is exactly three
        // 1000 m samples, so the last sample falls on the end.
        SurfaceCurveProcedure climb = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), at(-74.95, 40.0, 0.0), Math.PI / 2.0, 3000.0),
                1000.0, profile);
        PropagatedRoute route = new RoutePropagator(climb).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());
        Cartographic end = surfacePoint(route, duration(route, climb));
        // The end clearance must be the 150 m minimum, not the 100 m end height asked for.
        assertEquals(150.0, end.getHeight() - hills.getHeightRelativeToShape(end.getLongitude(), end.getLatitude()), 1e-6);
    }

    // ---------------------------------------------------------------- J28 custom static profile

    @Test
    void staticProfileIsTakenWhenItCoversThePathAndRefusedWhenItIsLonger() {
        // A level profile built on the very curve it is flown along covers that curve to rounding (here it falls
        // short by a few 1e-12 m).
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        EllipsoidRhumbLine curve = new EllipsoidRhumbLine(earth(), at(-75.0, 40.0, 0.0), at(-74.7, 40.1, 0.0));
        // The profile is built on the very curve it flies, so its length matches the curve's to
        // rounding.
        SurfaceCurveProcedure level = new SurfaceCurveProcedure(curve, 1000.0,
                new StaticRouteProfile(new ConstantHeightSegment(new SurfaceCurveSegment(curve), 80.0, 1000.0, ellipsoid)));
        PropagatedRoute route = new RoutePropagator(level).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());
        // A level profile at 80 m/s lasts the curve's length divided by 80.
        assertEquals(curve.getSurfaceDistance() / 80.0, duration(route, level), 1e-9);

        // A profile 500 m longer than its 3000 m curve would stand at the curve's end for 5 s at 100 m/s: refused.
        Cartographic start = at(-75.0, 40.0, 0.0);
        // This profile is built on a 3500 m rhumb line on the same heading, 500 m longer than the
        // 3000 m curve it is given to.
        ProfileSegment longer = new ConstantHeightSegment(new SurfaceCurveSegment(new EllipsoidRhumbLine(earth(), start, Math.PI / 2.0, 3500.0)),
                100.0, 1000.0, ellipsoid);
        SurfaceCurveProcedure tooLong = new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), start, Math.PI / 2.0, 3000.0), 1000.0,
                new StaticRouteProfile(longer));
        // A profile longer than its path is refused with IllegalStateException during propagation,
        // not recorded as a configuration error.
        assertThrows(IllegalStateException.class, () -> new RoutePropagator(tooLong).propagateFromTime(EPOCH));
    }

    // ---------------------------------------------------------------- nested composite profile

    @Test
    void nestedCompositeProfileTakesEachPieceOnItsOwnReference() {
        // A caller's profile of three 1 km level pieces at 100 m/s, built of nested two-piece composites: the
        // last piece flies 500 m above a 500 m plateau, the first two 1000 m above the ellipsoid.
        Cartographic start = at(-75.0, 40.0, 0.0);
        SurfaceSegment kilometre = new SurfaceCurveSegment(new EllipsoidRhumbLine(earth(), start, Math.PI / 2.0, 1000.0));
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        // Each piece is 1 km at 100 m/s, so it lasts 10 s. This inner composite joins the second,
        // ellipsoid-referenced piece to the plateau piece.
        ProfileSegment ontoThePlateau = new CompositeProfileSegment(new ConstantHeightSegment(kilometre, 100.0, 1000.0, ellipsoid),
                Duration.fromSeconds(10.0), new ConstantHeightSegment(kilometre, 100.0, 500.0, new Plateau(500.0)));
        ProfileSegment profile = new CompositeProfileSegment(new ConstantHeightSegment(kilometre, 100.0, 1000.0, ellipsoid),
                Duration.fromSeconds(10.0), ontoThePlateau);
        PropagatedRoute route = new RoutePropagator(new SurfaceCurveProcedure(new EllipsoidRhumbLine(earth(), start, Math.PI / 2.0, 3000.0),
                1000.0, new StaticRouteProfile(profile))).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        // Each time is 5 s into one of the three pieces. The plateau piece's 500 m over the 500 m
        // plateau also comes to 1000 m above the ellipsoid. A piece taken on the wrong reference
        // would read 500 m or 1500 m.
        for (double t : new double[] { 5.0, 15.0, 25.0 }) {
            assertEquals(1000.0, surfacePoint(route, t).getHeight(), 1e-6, "height above the ellipsoid at " + t + " s");
        }
    }

    @Test
    void stationaryHoldAboveTerrainIsReachedAndLeftAtItsHeight() {
        // The hold's static profile is 1000 m above a 500 m plateau, so 1500 m above the ellipsoid, as are the
        // waypoints on either side: the legs stay level and meet the hold without a jump.
        StationaryHoldProcedure hold = new StationaryHoldProcedure(Math.toRadians(-75.0), Math.toRadians(40.0), Duration.fromSeconds(60.0),
                1000.0, new Plateau(500.0));
        PropagatedRoute route = new RoutePropagator(new TurnAfterWaypointProcedure(at(-75.2, 40.0, 1500.0), 1000.0, 100.0), hold,
                new TurnAfterWaypointProcedure(at(-74.8, 40.0, 1500.0), 1000.0, 100.0)).propagateFromTime(EPOCH);
        assertFalse(route.getHasConfigurationErrors());

        ScalarEvaluator height = new ScalarRouteHeight(route, new EllipsoidTerrainProvider()).getEvaluator(new EvaluatorGroup());
        double start = segmentStart(route, hold);
        double stop = start + duration(route, hold);
        // Samples midway through the first leg, 1 ms on either side of the hold's edges, 30 s into
        // the 60 s hold, and start / 2 seconds into the last leg.
        for (double t : new double[] { start / 2.0, start - 1e-3, start + 30.0, stop + 1e-3, stop + start / 2.0 }) {
            assertEquals(1500.0, height.evaluate(time(route, t)), 1e-6, "height above the ellipsoid at " + t + " s");
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Terrain with two round hills (600 m and 900 m) on the Earth's ellipsoid, as a caller's own provider. */
    private static final class Hills extends TerrainProvider {
        /**
         * The hills lie on the Earth's shape and are given in its fixed frame.
         */
        Hills() {
            super(earth(), CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
        }

        @Override
        public double getHeightRelativeToShape(double longitude, double latitude) {
            // The sum of a 600 m hill at -74.9° and a 900 m hill at -74.8°, both centred on
            // latitude 40°.
            return hill(longitude, latitude, -74.9, 600.0) + hill(longitude, latitude, -74.8, 900.0);
        }

        private static double hill(double longitude, double latitude, double centreLongitudeDegrees, double peak) {
            // East and north offsets in metres use small-angle distances on a sphere of radius
            // 6378137 m, with the east offset scaled by the cosine of latitude.
            double east = (longitude - Math.toRadians(centreLongitudeDegrees)) * Math.cos(latitude) * 6378137.0;
            double north = (latitude - Math.toRadians(40.0)) * 6378137.0;
            // A Gaussian with a 3000 m scale: 3 km from the centre the height is peak / e, about
            // 221 m for the 600 m hill.
            return peak * Math.exp(-(east * east + north * north) / (3000.0 * 3000.0));
        }

        @Override
        public Object clone(CopyContext context) {
            // The copy is this same instance. Hills has no fields, so the route and the test share
            // it.
            return this;
        }
    }

    /** Terrain rising eastward from longitude -75 degrees at the given grade, as a caller's own provider. */
    private static final class Ramp extends TerrainProvider {
        private final double m_grade;

        Ramp(double grade) {
            super(earth(), CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
            m_grade = grade;
        }

        @Override
        public double getHeightRelativeToShape(double longitude, double latitude) {
            // The height grows linearly with eastward distance from -75°: a 0.05 grade gives 5 m
            // per 100 m, and heights west of -75° are negative.
            return m_grade * (longitude - Math.toRadians(-75.0)) * Math.cos(latitude) * 6378137.0;
        }

        @Override
        public Object clone(CopyContext context) {
            // Returns the same instance; the only field, the grade, is final.
            return this;
        }
    }

    /** A flat terrain at a constant height above the Earth's ellipsoid, as a runway's surface. */
    private static final class Plateau extends TerrainProvider {
        private final double m_height;

        Plateau(double height) {
            super(earth(), CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
            m_height = height;
        }

        @Override
        public double getHeightRelativeToShape(double longitude, double latitude) {
            // The same height everywhere, so any point's height above this terrain is its
            // ellipsoid height minus m_height.
            return m_height;
        }

        @Override
        public Object clone(CopyContext context) {
            // Returns the same instance; the only field, the height, is final.
            return this;
        }
    }

    private static Ellipsoid earth() {
        // Reads the Earth's shape from the current central bodies context on every call.
        return CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    private static Cartographic at(double longitudeDegrees, double latitudeDegrees, double height) {
        return new Cartographic(Math.toRadians(longitudeDegrees), Math.toRadians(latitudeDegrees), height);
    }

    private static JulianDate time(PropagatedRoute route, double secondsFromStart) {
        // Converts seconds from the route start into a date. Negative offsets fall before the
        // route.
        return route.getStart().addSeconds(secondsFromStart);
    }

    /** Seconds from the route start to the start of the given segment. */
    private static double segmentStart(PropagatedRoute route, RouteSegment segment) {
        double t = 0.0;
        for (ParametricRouteSegment s : route.getSegments()) {
            // Compares by identity with the procedure object that was handed to the propagator.
            if (s.getSegmentDefinition() == segment) {
                return t;
            }
            // Sums, in route order, the durations of the segments ahead of the match.
            t += s.getProfileGeometry().getTotalTime().getTotalSeconds();
        }
        // Thrown when the given procedure produced no segment in this route.
        throw new AssertionError("no segment for " + segment);
    }

    private static double duration(PropagatedRoute route, RouteSegment segment) {
        // Looks the segment up directly, so no earlier segments are involved.
        return route.getSegment(segment).getProfileGeometry().getTotalTime().getTotalSeconds();
    }

    /** The largest |dh/dt| sampled every 0.5 s between the two times (seconds from the start). */
    private static double maxAbsRate(ScalarEvaluator height, PropagatedRoute route, double from, double to) {
        double max = 0.0;
        // Both ends are included when the step lands on them. Because the times are route offsets,
        // from and to must be in seconds from the route start.
        for (double t = from; t <= to; t += 0.5) {
            // Order 1 asks the evaluator for the first derivative, the vertical rate in metres per
            // second.
            max = Math.max(max, Math.abs(height.evaluate(time(route, t), 1).getFirstDerivative()));
        }
        return max;
    }

    private static Cartographic surfacePoint(PropagatedRoute route, double secondsFromStart) {
        // Each call builds a new evaluator group and evaluator.
        return route.getCartographicEvaluator(new EvaluatorGroup()).evaluate(time(route, secondsFromStart));
    }

    private static void assertSurfacePoint(Cartographic expected, PropagatedRoute route, double secondsFromStart) {
        Cartographic actual = surfacePoint(route, secondsFromStart);
        Ellipsoid shape = earth();
        // Both points are projected to the ellipsoid surface by dropping their heights, so only
        // the horizontal gap counts.
        double gap = Cartesian.subtract(shape.cartographicToCartesian(expected.getLongitude(), expected.getLatitude()),
                shape.cartographicToCartesian(actual.getLongitude(), actual.getLatitude())).getMagnitude();
        // The gap must be within POSITION_TOLERANCE, 0.01 m. The message names the time checked.
        assertEquals(0.0, gap, POSITION_TOLERANCE, "surface point at " + secondsFromStart + " s");
    }
}
