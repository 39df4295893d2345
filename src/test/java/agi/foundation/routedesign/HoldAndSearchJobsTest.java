package agi.foundation.routedesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.MotionEvaluator1;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.ScalarRouteHeading;
import agi.foundation.geometry.ScalarRouteSurfaceSpeed;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidGeodesic;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.SurfaceCurveSegment;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Jobs J7-J10: raster search and the circular, racetrack and stationary holds, each propagated between
 * ordinary turn-after waypoints and read back from the propagated route.
 *
 * Turns are plane sections of the ellipsoid: the north-south semi-axis is the radius r, the east-west one
 * r·sqrt(N/M) (N, M the prime-vertical and meridian radii of curvature), 0.2 % larger at 40° latitude.
 * Tolerances on distances from a turn centre and on leg lengths allow for that.
 */
@ExtendWith(LicensedTestExtension.class)
class HoldAndSearchJobsTest {

    private static final JulianDate EPOCH = new JulianDate(2451545, 0.0);
    private static final double SPEED = 60.0;     // m/s
    private static final double HEIGHT = 1000.0;  // m; mean sea level is the ellipsoid here

    private static Ellipsoid earth() {
        return CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    private static Cartographic deg(double lonDeg, double latDeg) {
        return new Cartographic(Math.toRadians(lonDeg), Math.toRadians(latDeg), HEIGHT);
    }

    private static TurnAfterWaypointProcedure waypoint(double lonDeg, double latDeg) {
        return new TurnAfterWaypointProcedure(deg(lonDeg, latDeg), 1000.0, SPEED);
    }

    private static PropagatedRoute propagate(RouteProcedure... procedures) {
        return new RoutePropagator(procedures).propagateFromTime(EPOCH);
    }

    /** Start time of a segment: the route start plus the durations of the segments before it. */
    private static JulianDate startOf(PropagatedRoute route, ParametricRouteSegment segment) {
        JulianDate t = route.getStart();
        for (ParametricRouteSegment s : route.getSegments()) {
            if (s == segment) {
                return t;
            }
            t = t.add(s.getProfileGeometry().getTotalTime());
        }
        throw new IllegalArgumentException("segment not in route");
    }

    private static double seconds(Duration d) {
        return d.getTotalSeconds();
    }

    /** Position of p in the frame at c: {distance along heading, distance to its right}, from the rhumb line c to p. */
    private static double[] local(Cartographic c, double heading, Cartographic p) {
        EllipsoidRhumbLine line = new EllipsoidRhumbLine(earth(), c, p);
        double angle = line.getHeading() - heading;
        return new double[] {line.getSurfaceDistance() * Math.cos(angle), line.getSurfaceDistance() * Math.sin(angle)};
    }

    /** Heading change (rad, right turns positive) along a segment, from the route heading sampled every ~0.2 s. */
    private static double headingChange(PropagatedRoute route, ParametricRouteSegment segment) {
        ScalarEvaluator heading = new ScalarRouteHeading(route).getEvaluator(new EvaluatorGroup());
        JulianDate t0 = startOf(route, segment);
        double duration = seconds(segment.getProfileGeometry().getTotalTime());
        // At most 0.2 s per step; for example, a 420.3 s segment is sampled 2102 times.
        int samples = (int)Math.ceil(duration * 5.0);
        double previous = heading.evaluate(t0);
        double turned = 0.0;
        for (int i = 1; i <= samples; i++) {
            double h = heading.evaluate(t0.addSeconds(duration * i / samples));
            // IEEEremainder folds each step's change into [-pi, pi], so passing north (2pi to 0)
            // does not count as a whole turn. This needs each step to turn less than pi; at 0.2 s
            // and 0.03 rad/s a step turns about 0.006 rad.
            turned += Math.IEEEremainder(h - previous, 2.0 * Math.PI);
            previous = h;
        }
        return turned;
    }

    /** The turn's east-west semi-axis over its radius: sqrt(N/M) at the latitude. */
    private static double turnAspect(double latitude) {
        double a = earth().getSemimajorAxisLength();
        double b = earth().getSemiminorAxisLength();
        double e2 = 1.0 - (b * b) / (a * a);
        double s2 = Math.sin(latitude) * Math.sin(latitude);
        // At 40°: sqrt(0.997234 / 0.993306) ≈ 1.00197, the 0.2 % of the class comment; 2000 m
        // becomes about 2003.9 m.
        return Math.sqrt((1.0 - e2 * s2) / (1.0 - e2));
    }

    private static List<SurfaceSegment> pieces(PropagatedRoute route, RouteSegment procedure) {
        // Throws ClassCastException if the procedure's surface geometry is not composite.
        return ((CompositeSurfaceSegment)route.getSegment(procedure).getSurfaceGeometry()).getSegments();
    }

    @Test
    void rasterSearchFliesLegsOfTheLengthAcrossTheWidth() {
        Cartographic center = deg(-75.0, 40.0);
        double heading = Math.toRadians(30.0);
        double length = 8000.0;
        double width = 5000.0;
        double radius = 1000.0;
        RasterSearchProcedure search = new RasterSearchProcedure(center, heading, length, width, radius, SPEED, HEIGHT, RouteHeightReference.MEAN_SEA_LEVEL);
        PropagatedRoute route = propagate(waypoint(-75.3, 39.8), search, waypoint(-74.7, 40.2));
        assertFalse(route.getHasConfigurationErrors());

        // ceil(5000 / 2000) = 3 legs, one turn diameter apart and centred on the search centre:
        // across-track at -2000, 0 and 2000 m, each 8000 m long and centred along the length.
        int legCount = (int)Math.ceil(width / (2.0 * radius));
        List<Double> across = new ArrayList<Double>();
        int k = 0;
        for (SurfaceSegment piece : pieces(route, search)) {
            if (piece instanceof SurfaceCurveSegment) {
                // Up to ~5 m from the turns' 0.2 % aspect; a leg aimed at the wrong exit was 250 m short.
                assertEquals(length, piece.getSurfaceDistance(), 10.0);
                // Legs alternate direction: leg k flies heading + k·pi.
                assertEquals(0.0, Math.IEEEremainder(piece.getInitialHeading() - heading - k * Math.PI, 2.0 * Math.PI), 1e-3);
                double[] middle = local(center, heading, piece.traverseSurface(piece.getSurfaceDistance() / 2.0));
                assertEquals(0.0, middle[0], 5.0);
                across.add(middle[1]);
                k++;
            }
        }
        assertEquals(legCount, across.size());
        Collections.sort(across);
        for (int i = 0; i < legCount; i++) {
            // With 3 legs this is -2000, 0 and 2000 m; with 4 it would be -3000, -1000, 1000 and
            // 3000 m.
            assertEquals((2 * i - (legCount - 1)) * radius, across.get(i), 5.0);
        }

        // The search region: four rhumb edges whose corners sit at (±L/2, ±W/2) about the centre. The rhumb
        // frame at the centre is flat only to ~d²·tan(lat)/R ≈ 1.3 m at these distances.
        List<EllipsoidSurfaceCurve> boundary = search.getSearchRegion().getBoundary();
        assertEquals(4, boundary.size());
        Set<String> quadrants = new HashSet<String>();
        for (EllipsoidSurfaceCurve edge : boundary) {
            double[] corner = local(center, heading, edge.getInitialPoint());
            assertEquals(length / 2.0, Math.abs(corner[0]), 2.0);
            assertEquals(width / 2.0, Math.abs(corner[1]), 2.0);
            // Four distinct sign pairs means one corner in each quadrant.
            quadrants.add(Math.signum(corner[0]) + "/" + Math.signum(corner[1]));
        }
        assertEquals(4, quadrants.size());
    }

    @Test
    void circularHoldStaysOnTheCircleForTheRevolutionsOrTheMinimumTime() {
        Cartographic center = deg(-75.0, 40.0);
        double radius = 2000.0;
        CircularHoldProcedure hold = new CircularHoldProcedure(center, radius, 2.0, ClosedTurnDirection.RIGHT, SPEED, HEIGHT, RouteHeightReference.MEAN_SEA_LEVEL);
        Cartographic before = deg(-75.4, 40.0);
        PropagatedRoute route = propagate(waypoint(-75.4, 40.0), hold, waypoint(-74.6, 40.0));
        assertFalse(route.getHasConfigurationErrors());

        ParametricRouteSegment segment = route.getSegment(hold);
        JulianDate t0 = startOf(route, segment);
        double duration = seconds(segment.getProfileGeometry().getTotalTime());
        MotionEvaluator1<Cartographic> position = route.getCartographicEvaluator(new EvaluatorGroup());
        double outer = radius * turnAspect(center.getLatitude());
        for (int i = 0; i <= 200; i++) {
            Cartographic p = position.evaluate(t0.addSeconds(duration * i / 200.0));
            double d = new EllipsoidGeodesic(earth(), center, p).getSurfaceDistance();
            // Between r = 2000 m and about 2003.9 m, with 5 cm of slack at each end.
            assertTrue(d > radius - 0.05 && d < outer + 0.05, "distance from the centre " + d);
            assertEquals(HEIGHT, p.getHeight(), 1e-6);
        }

        // Coming from due west and leaving due east, a right-hand hold meets and leaves the circle at the
        // tangents from the neighbours, asin(r/d) either side of north; between them lie 2 whole turns.
        double d = new EllipsoidGeodesic(earth(), center, before).getSurfaceDistance();
        // d ≈ 34.2 km (0.4° of longitude at 40°), so asin(2000/d) ≈ 0.0586 rad; expected ≈ 8pi +
        // 0.117 ≈ 25.25 rad.
        double expected = 2.0 * 2.0 * Math.PI + 2.0 * Math.asin(radius / d);
        assertEquals(expected, headingChange(route, segment), 2e-3);

        // The minimum-time form: at least that long, and less than one revolution (~210 s) more.
        double minimumTime = 900.0;
        CircularHoldProcedure timed = new CircularHoldProcedure(earth(), center, radius, Duration.fromSeconds(minimumTime), ClosedTurnDirection.LEFT,
                new ConstantHeightProfile(SPEED, HEIGHT, RouteHeightReference.MEAN_SEA_LEVEL));
        PropagatedRoute timedRoute = propagate(waypoint(-75.4, 40.0), timed, waypoint(-74.6, 40.0));
        assertFalse(timedRoute.getHasConfigurationErrors());
        double timedDuration = seconds(timedRoute.getSegment(timed).getProfileGeometry().getTotalTime());
        assertTrue(timedDuration >= minimumTime && timedDuration < minimumTime + 2.0 * Math.PI * outer / SPEED, "hold time " + timedDuration);
        // Left turns are negative. At 60/2000 = 0.03 rad/s for at least 900 s the hold turns about
        // 27 rad, more than 8pi.
        assertTrue(headingChange(timedRoute, timedRoute.getSegment(timed)) < -2.0 * Math.PI * 4.0);

        // A right-hand hold of 300 s left to the north: an early configuration pass, before the exit is placed,
        // asks for two revolutions, but once it is placed one fills the time.
        CircularHoldProcedure shortTimed = new CircularHoldProcedure(earth(), center, radius, Duration.fromSeconds(300.0), ClosedTurnDirection.RIGHT,
                new ConstantHeightProfile(SPEED, HEIGHT, RouteHeightReference.MEAN_SEA_LEVEL));
        // The exit waypoint lies due north of the entry.
        PropagatedRoute shortRoute = propagate(waypoint(-75.4, 40.0), shortTimed, waypoint(-75.4, 40.05));
        assertFalse(shortRoute.getHasConfigurationErrors());
        double shortDuration = seconds(shortRoute.getSegment(shortTimed).getProfileGeometry().getTotalTime());
        assertTrue(shortDuration >= 300.0 && shortDuration < 300.0 + 2.0 * Math.PI * outer / SPEED, "hold time " + shortDuration);
    }

    @Test
    void racetrackHoldJoinsTwoTurnsWithLegsAlongTheCourse() {
        Cartographic center = deg(-75.0, 40.0);
        double course = Math.toRadians(60.0);
        double length = 6000.0;
        double radius = 1500.0;
        double revolutions = 2.0;
        RacetrackHoldProcedure hold = new RacetrackHoldProcedure(earth(), center, course, length, radius, revolutions, ClosedTurnDirection.LEFT,
                SPEED, HEIGHT, RouteHeightReference.MEAN_SEA_LEVEL);
        PropagatedRoute route = propagate(waypoint(-75.4, 40.0), hold, waypoint(-74.6, 40.0));
        assertFalse(route.getHasConfigurationErrors());

        Cartographic[] centres = {
            new EllipsoidRhumbLine(earth(), center, course + Math.PI, length / 2.0).getFinalPoint(),
            new EllipsoidRhumbLine(earth(), center, course, length / 2.0).getFinalPoint()};
        double outer = radius * turnAspect(center.getLatitude());
        List<SurfaceSegment> pieces = pieces(route, hold);
        int legs = 0;
        for (int i = 0; i < pieces.size(); i++) {
            SurfaceSegment piece = pieces.get(i);
            if (piece instanceof SurfaceCurveSegment) {
                // Straight legs run along the course (either way) for the distance between the centres.
                legs++;
                assertEquals(length, piece.getSurfaceDistance(), 5.0);
                // Taking the remainder modulo pi accepts a leg flown either way along the course.
                assertEquals(0.0, Math.IEEEremainder(piece.getInitialHeading() - course, Math.PI), 1e-3);
            } else if (i > 0 && i < pieces.size() - 1) {
                // A turn between two legs lies on the circle about one of the centres.
                Cartographic middle = piece.traverseSurface(piece.getSurfaceDistance() / 2.0);
                // A turn belongs to whichever centre is nearer its middle.
                double d = Math.min(new EllipsoidGeodesic(earth(), centres[0], middle).getSurfaceDistance(),
                                    new EllipsoidGeodesic(earth(), centres[1], middle).getSurfaceDistance());
                assertTrue(d > radius - 0.05 && d < outer + 0.05, "distance from a turn centre " + d);
            }
        }
        // At least two legs per revolution.
        assertTrue(legs >= 2.0 * revolutions, "legs " + legs);

        // Left turns: at least the given whole revolutions, and less than one more.
        double turned = -headingChange(route, route.getSegment(hold)) / (2.0 * Math.PI);
        assertTrue(turned >= revolutions && turned < revolutions + 1.0, "revolutions " + turned);

        // The minimum-time form: at least that long, and less than one lap (two legs and two half turns) more.
        double minimumTime = 900.0;
        RacetrackHoldProcedure timed = new RacetrackHoldProcedure(earth(), center, course, length, radius, Duration.fromSeconds(minimumTime),
                ClosedTurnDirection.LEFT, new ConstantHeightProfile(SPEED, HEIGHT, RouteHeightReference.MEAN_SEA_LEVEL));
        PropagatedRoute timedRoute = propagate(waypoint(-75.4, 40.0), timed, waypoint(-74.6, 40.0));
        assertFalse(timedRoute.getHasConfigurationErrors());
        // (2·6000 + 2pi·1503) / 60 ≈ 357 s.
        double lap = (2.0 * length + 2.0 * Math.PI * outer) / SPEED;
        double held = seconds(timedRoute.getSegment(timed).getProfileGeometry().getTotalTime());
        assertTrue(held >= minimumTime && held < minimumTime + lap, "hold time " + held);
    }

    @Test
    void stationaryHoldWaitsAtTheWaypointAndShiftsTheRestOfTheRoute() {
        Cartographic a = deg(-75.2, 40.0);
        Cartographic b = deg(-75.0, 40.0);
        Cartographic c = deg(-74.8, 40.0);
        double holdTime = 300.0;
        StationaryHoldProcedure hold = new StationaryHoldProcedure(b, Duration.fromSeconds(holdTime));
        // The legs are collinear (one parallel): the hold keeps its arrival heading for the departure.
        PropagatedRoute route = propagate(waypoint(-75.2, 40.0), hold, waypoint(-74.8, 40.0));
        // The same route with a zero-length wait, to compare times against.
        PropagatedRoute noWait = propagate(waypoint(-75.2, 40.0), new StationaryHoldProcedure(b, Duration.fromSeconds(0.0)), waypoint(-74.8, 40.0));
        assertFalse(route.getHasConfigurationErrors());

        ParametricRouteSegment segment = route.getSegment(hold);
        assertEquals(holdTime, seconds(segment.getProfileGeometry().getTotalTime()), 1e-9);
        JulianDate arrival = startOf(route, segment);
        PointEvaluator point = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        ScalarEvaluator surfaceSpeed = new ScalarRouteSurfaceSpeed(route).getEvaluator(new EvaluatorGroup());
        for (double f : new double[] {0.0, 0.5, 1.0}) {
            JulianDate t = arrival.addSeconds(f * holdTime);
            assertEquals(0.0, Cartesian.subtract(point.evaluate(t), earth().cartographicToCartesian(b)).getMagnitude(), 1e-3);
            if (f == 0.5) {
                // At rest halfway through the hold, to 1e-12.
                assertEquals(0.0, surfaceSpeed.evaluate(t), 1e-12);
            }
        }

        // The default connections slow from the waypoints' speed to rest at the hold and speed up again
        // after it at a steady rate, so each leg takes 2·d/v.
        double legs = 2.0 * (new EllipsoidRhumbLine(earth(), a, b).getSurfaceDistance() + new EllipsoidRhumbLine(earth(), b, c).getSurfaceDistance()) / SPEED;
        assertEquals(legs + holdTime, route.getStart().secondsDifference(route.getStop()), 1e-6);
        assertEquals(legs, noWait.getStart().secondsDifference(noWait.getStop()), 1e-6);

        // Special times: those after the hold are the no-wait route's, moved by the hold time.
        double arrivalSeconds = route.getStart().secondsDifference(arrival);
        List<Double> shifted = new ArrayList<Double>();
        for (JulianDate t : noWait.getSpecialTimes()) {
            double s = noWait.getStart().secondsDifference(t);
            // Times up to the arrival are unchanged; later ones move by the hold time, with 1e-6 s
            // of slack.
            shifted.add(s > arrivalSeconds + 1e-6 ? s + holdTime : s);
        }
        for (JulianDate t : route.getSpecialTimes()) {
            double s = route.getStart().secondsDifference(t);
            // The departure from the hold is also accepted, though the no-wait route has no
            // matching time.
            boolean known = Math.abs(s - arrivalSeconds - holdTime) < 1e-6;
            for (double expected : shifted) {
                known |= Math.abs(s - expected) < 1e-6;
            }
            assertTrue(known, "unexpected special time " + s + " s after the start");
        }
    }

    @Test
    void stationaryHoldBetweenWaypointsAtOtherHeights() {
        // The default connections slow to rest at the hold while climbing (1000 -> 2000 m) or level
        // (1000 -> 1000 m). The time to reach the end of a slowdown to rest is a double root, which
        // rounding made throw (no real root) or NaN (square root) for these leg lengths.
        holdBetween(0.25, 2000.0);
        // West legs of about 21.3 km (0.25°) and about 12.0 km (0.14°).
        holdBetween(0.14, 1000.0);
    }

    /** Propagates wp (1000 m) westDeg west of a 300 s hold at holdHeight, then wp (1500 m); checks J10's promises. */
    private static void holdBetween(double westDeg, double holdHeight) {
        Cartographic a = new Cartographic(Math.toRadians(-75.0 - westDeg), Math.toRadians(40.0), 1000.0);
        Cartographic b = new Cartographic(Math.toRadians(-75.0), Math.toRadians(40.0), holdHeight);
        Cartographic c = new Cartographic(Math.toRadians(-74.9), Math.toRadians(40.0), 1500.0);
        StationaryHoldProcedure hold = new StationaryHoldProcedure(b, Duration.fromSeconds(300.0));
        PropagatedRoute route = propagate(new TurnAfterWaypointProcedure(a, 1000.0, SPEED), hold, new TurnAfterWaypointProcedure(c, 1000.0, SPEED));
        assertFalse(route.getHasConfigurationErrors());

        ParametricRouteSegment segment = route.getSegment(hold);
        assertEquals(300.0, seconds(segment.getProfileGeometry().getTotalTime()), 1e-9);
        JulianDate arrival = startOf(route, segment);
        PointEvaluator point = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        for (JulianDate t : new JulianDate[] {arrival, arrival.addSeconds(300.0)}) {
            assertEquals(0.0, Cartesian.subtract(point.evaluate(t), earth().cartographicToCartesian(b)).getMagnitude(), 1e-3);
        }
        MotionEvaluator1<Cartographic> position = route.getCartographicEvaluator(new EvaluatorGroup());
        // The start and stop keep their waypoints' heights, whatever height the hold is flown at.
        assertEquals(1000.0, position.evaluate(route.getStart()).getHeight(), 1e-6);
        assertEquals(1500.0, position.evaluate(route.getStop()).getHeight(), 1e-6);
    }
}
