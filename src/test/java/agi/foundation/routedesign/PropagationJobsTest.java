/*
 * Runs route propagation from start to finish through the public route-design types. Each test
 * builds its own RoutePropagator from waypoint procedures, and sometimes explicit connections. It
 * then propagates forward from T0 or backward toward a stop time and checks the PropagatedRoute
 * against geometry computed independently. Rhumb-line lengths are checked against a closed-form
 * arc along a parallel. Geodesic lengths and azimuths are checked with GeographicLib, built on the
 * same ellipsoid as the context's Earth. The licence check is lifted by the registered extension
 * before each test method, and the helpers are static and keep no state between tests.
 */
package agi.foundation.routedesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import agi.foundation.EvaluatorGroup;
import agi.foundation.ITrackCalculationProgress;
import agi.foundation.MotionEvaluator1;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.ScalarEvaluator;
import agi.foundation.geometry.ScalarRouteHeight;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.ConnectionConfigurationResult;
import agi.foundation.routedesign.advanced.ConnectionStrategy;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.ProcedureConfigurationResult;
import agi.foundation.routedesign.advanced.RhumbLineConnectionStrategy;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.sf.geographiclib.Geodesic;
import net.sf.geographiclib.GeodesicData;
import net.sf.geographiclib.GeodesicMask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * Jobs J18-J21: connections between procedures, backward propagation, configuration results and
 * joined routes, run as a caller runs them.
 */
@ExtendWith(LicensedTestExtension.class)
class PropagationJobsTest {
    /**
     * Common start epoch for every forward propagation. It also anchors the backward and
     * joined-route time comparisons.
     */
    private static final JulianDate T0 = new JulianDate(2451545, 0.0);
    /**
     * Turn radius in metres for every turnAfter procedure, except the 2 km turn built explicitly
     * in the configuration test.
     */
    private static final double RADIUS = 1000.0;
    /**
     * Speed in m/s for procedures and the standard profile. Expected connection durations are
     * derived as surface distance divided by this value.
     */
    private static final double SPEED = 60.0;
    // w1 -> w2 runs along the 60th parallel, where the rhumb line and the geodesic differ by ~4 m.
    private static final Cartographic W1 = deg(10.0, 60.0, 1000.0);
    /**
     * W2 lies two degrees east of W1 on the same parallel. W3 lies half a degree east and one
     * degree south of W2, so the second leg leaves the parallel and exercises changing headings.
     */
    private static final Cartographic W2 = deg(12.0, 60.0, 1000.0);
    private static final Cartographic W3 = deg(12.5, 59.0, 1000.0);

    /**
     * Converts degrees to the radians that Cartographic holds; the height passes through unchanged
     * in metres.
     */
    private static Cartographic deg(double longitude, double latitude, double height) {
        return new Cartographic(Math.toRadians(longitude), Math.toRadians(latitude), height);
    }

    /**
     * Reads the Earth shape from the current central-bodies context, so reference values use the
     * same axes the propagator works with.
     */
    private static Ellipsoid earth() {
        return CentralBodiesFacet.getFromContext().getEarth().getShape();
    }

    /**
     * Flattening f = (a - b) / a is derived from that same ellipsoid. GeographicLib's geodesics
     * therefore match the propagator's Earth, not a fixed constant.
     */
    private static Geodesic geodesic() {
        double a = earth().getSemimajorAxisLength();
        return new Geodesic(a, (a - earth().getSemiminorAxisLength()) / a);
    }

    /**
     * GeographicLib takes degrees with latitude first. The STANDARD mask fills in s12 in metres
     * and the azimuths azi1 and azi2 in degrees.
     */
    private static GeodesicData inverse(Cartographic a, Cartographic b) {
        return geodesic().Inverse(Math.toDegrees(a.getLatitude()), Math.toDegrees(a.getLongitude()),
                                  Math.toDegrees(b.getLatitude()), Math.toDegrees(b.getLongitude()), GeodesicMask.STANDARD);
    }

    /** The rhumb line between two points of one parallel runs along it: N(lat) cos(lat) dLon. */
    private static double parallelArc(Cartographic a, Cartographic b) {
        // e2 = 1 - b²/a² is the first eccentricity squared, and sqrt(a²/(1 - e² sin² lat)) is the
        // prime-vertical radius N. N cos(lat) is the radius of the parallel, so only a's latitude
        // is used and both points must share it. At 60° that radius is about 3197 km, so W1 to W2
        // (2°, 0.0349 rad) gives roughly 111.6 km. Math.abs makes the point order irrelevant.
        double a2 = earth().getSemimajorAxisLength() * earth().getSemimajorAxisLength();
        double e2 = 1.0 - earth().getSemiminorAxisLength() * earth().getSemiminorAxisLength() / a2;
        double sin = Math.sin(a.getLatitude());
        return Math.sqrt(a2 / (1.0 - e2 * sin * sin)) * Math.cos(a.getLatitude()) * Math.abs(b.getLongitude() - a.getLongitude());
    }

    /**
     * The three-argument constructor takes the height from the waypoint. Every test waypoint sits
     * at 1000 m, so legs start and end at that height.
     */
    private static TurnAfterWaypointProcedure turnAfter(Cartographic waypoint) {
        return new TurnAfterWaypointProcedure(waypoint, RADIUS, SPEED);
    }

    /**
     * Keeps only segments defined by a RouteConnection, in route order. Index 0 is therefore the
     * connection between the first two procedures, and procedure segments are dropped.
     */
    private static List<ParametricRouteSegment> connections(PropagatedRoute route) {
        List<ParametricRouteSegment> result = new ArrayList<ParametricRouteSegment>();
        for (ParametricRouteSegment segment : route.getSegments()) {
            if (segment.getSegmentDefinition() instanceof RouteConnection) {
                result.add(segment);
            }
        }
        return result;
    }

    /**
     * Flight time of a segment, read from its profile's total time.
     */
    private static double seconds(ParametricRouteSegment segment) {
        return segment.getProfileGeometry().getTotalTime().getTotalSeconds();
    }

    /**
     * Compares only longitude and latitude, so heights never affect these checks.
     */
    private static void assertSamePoint(Cartographic expected, Cartographic actual) {
        // 1e-9 rad is about 6 mm on the ground.
        assertEquals(expected.getLongitude(), actual.getLongitude(), 1e-9);
        assertEquals(expected.getLatitude(), actual.getLatitude(), 1e-9);
    }

    /**
     * Standard profile at SPEED, measured as total speed, over ellipsoid terrain. The
     * configuration test shows that lowering both 20.0 values to 0.5 makes a climb of about 1.08
     * m/s violate the dynamics.
     */
    private static StandardTransitionProfile standardProfile() {
        return new StandardTransitionProfile(new ProfileDynamics(20.0, 9.80665, 20.0, 9.80665, 9.80665, 9.80665),
                                             new ProfileSpeed(SPEED, SpeedReference.TOTAL), new EllipsoidTerrainProvider());
    }

    /** A caller's own connection, written against RouteConnection's contract (previous first). */
    private static final class CallerConnection extends RouteConnection {
        /**
         * The wrapped connection does all the work; the caller's class only delegates to it.
         */
        private final ProfileRouteConnection m_inner;

        CallerConnection(ProfileRouteConnection inner) {
            m_inner = inner;
        }

        /**
         * The clone shares the same inner instance rather than copying it. This keeps clones equal
         * under checkForSameDefinition, which compares by reference.
         */
        @Override
        public Object clone(CopyContext context) {
            return new CallerConnection(m_inner);
        }

        /**
         * Two caller connections count as the same definition only when they wrap the identical
         * inner object.
         */
        @Override
        protected boolean checkForSameDefinition(RouteConnection other) {
            return other instanceof CallerConnection && ((CallerConnection) other).m_inner == m_inner;
        }

        @Override
        public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment) {
            return m_inner.createConfigurableProfile(segment);
        }

        /**
         * Arguments are forwarded unchanged in previous-then-next order. A reversed order would
         * make the custom leg in placedAndCustomDefaultConnectionsAreUsedInTheirPlaces end
         * somewhere other than W3.
         */
        @Override
        public ConfigurableConnection createConnection(ConfigurableSurfaceProcedure previousSegment, ConfigurableSurfaceProcedure nextSegment,
                                                       RouteProcedure previousRouteSegment, RouteProcedure nextRouteSegment) {
            return m_inner.createConnection(previousSegment, nextSegment, previousRouteSegment, nextRouteSegment);
        }
    }

    /** A synthetic terrain: a 1500 m ridge along the meridian 10.5 degrees east. */
    private static final class Ridge extends TerrainProvider {
        /**
         * Uses the context Earth's shape and fixed frame, so heights relative to the shape line up
         * with earth() and the ellipsoid terrain.
         */
        Ridge() {
            super(earth(), CentralBodiesFacet.getFromContext().getEarth().getFixedFrame());
        }

        @Override
        public Object clone(CopyContext context) {
            return new Ridge();
        }

        /**
         * Gaussian ridge in which x is the distance from 10.5° E in units of 0.1°. The height is
         * 1500 m on the crest, about 552 m at 10.6° (x = 1), and about 0.19 m at 10.8° (x = 3).
         * Latitude is ignored, so any leg crossing 10.5° E meets the full ridge.
         */
        @Override
        public double getHeightRelativeToShape(double longitude, double latitude) {
            double x = (Math.toDegrees(longitude) - 10.5) / 0.1;
            return 1500.0 * Math.exp(-x * x);
        }
    }

    // J18: the default connection is a rhumb line, or a geodesic once asked for, between its ends.
    @Test
    void defaultConnectionRunsAlongARhumbLineOrAGeodesicBetweenItsEnds() {
        // Three procedures with no connections listed, so the default behaviour fills both gaps.
        RoutePropagator propagator = new RoutePropagator(turnAfter(W1), turnAfter(W2), turnAfter(W3));
        PropagatedRoute rhumb = propagator.propagateFromTime(T0);
        assertFalse(rhumb.getHasConfigurationErrors());
        List<ParametricRouteSegment> legs = connections(rhumb);
        assertEquals(2, legs.size());
        SurfaceSegment first = legs.get(0).getSurfaceGeometry();
        assertSamePoint(W1, first.getInitialSurfacePoint());
        assertSamePoint(W2, first.getFinalSurfacePoint());
        // The first leg lies on the 60th parallel, so its rhumb-line length must equal parallelArc
        // to 1 mm. At SPEED its duration comes to about 111.6 km / 60 m/s ≈ 1860 s.
        assertEquals(parallelArc(W1, W2), first.getSurfaceDistance(), 1e-3);
        // It flies at its neighbours' speed, not the behaviour's 30 m/s.
        assertEquals(first.getSurfaceDistance() / SPEED, seconds(legs.get(0)), 1e-6);
        // The second leg starts where the turn after W2 ends, not at W2. The expected rhumb line
        // is therefore built from the leg's actual initial point, and its constant heading makes
        // the start and end headings agree.
        SurfaceSegment second = legs.get(1).getSurfaceGeometry();
        assertSamePoint(W3, second.getFinalSurfacePoint());
        assertEquals(new EllipsoidRhumbLine(earth(), second.getInitialSurfacePoint(), W3).getSurfaceDistance(), second.getSurfaceDistance(), 1e-3);
        assertEquals(second.getHeading(0.0), second.getHeading(second.getSurfaceDistance()), 1e-9);

        // Changes the behaviour on the same propagator and propagates again. The second run
        // reflects the change, so the behaviour is read at propagation time.
        propagator.getDefaultConnectionBehavior().setKindOfSurfaceConnection(KindOfSurfaceConnection.GEODESIC);
        PropagatedRoute geodesic = propagator.propagateFromTime(T0);
        assertFalse(geodesic.getHasConfigurationErrors());
        legs = connections(geodesic);
        // Along the parallel the geodesic is about 4 m shorter than the rhumb line. With a 1 mm
        // tolerance, this fails if the rhumb line is still in use.
        assertEquals(inverse(W1, W2).s12, legs.get(0).getSurfaceDistance(), 1e-3);
        second = legs.get(1).getSurfaceGeometry();
        GeodesicData expected = inverse(second.getInitialSurfacePoint(), W3);
        assertEquals(expected.s12, second.getSurfaceDistance(), 1e-3);
        // The azimuths are converted to radians. Unlike the rhumb case above, the start and end
        // headings of a geodesic differ, and both are checked.
        assertEquals(Math.toRadians(expected.azi1), second.getHeading(0.0), 1e-8);
        assertEquals(Math.toRadians(expected.azi2), second.getHeading(second.getSurfaceDistance()), 1e-8);
    }

    // J18: a connection in the list is used where it stands; a custom default fills the other gaps.
    @Test
    void placedAndCustomDefaultConnectionsAreUsedInTheirPlaces() {
        // The placed connection fills the W1-W2 gap. The custom default, wrapping a geodesic
        // connection, fills the only gap left, between W2 and W3.
        ProfileRouteConnection placed = new ProfileRouteConnection(earth(), standardProfile(), KindOfSurfaceConnection.RHUMB_LINE);
        CallerConnection custom = new CallerConnection(new ProfileRouteConnection(earth(), standardProfile(), KindOfSurfaceConnection.GEODESIC));
        RoutePropagator propagator = new RoutePropagator(turnAfter(W1), placed, turnAfter(W2), turnAfter(W3));
        propagator.setCustomDefaultConnection(custom);
        PropagatedRoute route = propagator.propagateFromTime(T0);

        assertFalse(route.getHasConfigurationErrors());
        // getSegment looks a segment up by its definition object, so each connection instance
        // finds its own leg.
        SurfaceSegment first = route.getSegment(placed).getSurfaceGeometry();
        assertSamePoint(W1, first.getInitialSurfacePoint());
        assertEquals(parallelArc(W1, W2), first.getSurfaceDistance(), 1e-3);
        SurfaceSegment second = route.getSegment(custom).getSurfaceGeometry();
        // The caller's connection runs forward, from the turn after w2 to w3, along a geodesic.
        assertSamePoint(W3, second.getFinalSurfacePoint());
        assertEquals(inverse(second.getInitialSurfacePoint(), W3).s12, second.getSurfaceDistance(), 1e-3);
    }

    // J18: the default connection's profile settings: the terrain it refers to and the height above it.
    @Test
    void defaultConnectionFollowsOrClearsItsTerrain() {
        // Each behaviour gets a fresh propagator inside the loop, so settings from the first pass
        // cannot carry into the second.
        Ridge ridge = new Ridge();
        TerrainProvider ellipsoid = new EllipsoidTerrainProvider();
        for (DefaultProfileBehavior kind : new DefaultProfileBehavior[] { DefaultProfileBehavior.FOLLOW_TERRAIN, DefaultProfileBehavior.AVOID_TERRAIN }) {
            // The second waypoint at 11° E makes the leg cross the ridge crest at 10.5° E.
            RoutePropagator propagator = new RoutePropagator(turnAfter(W1), turnAfter(deg(11.0, 60.0, 1000.0)));
            propagator.getDefaultConnectionBehavior().setKindOfProfile(kind);
            propagator.getDefaultConnectionBehavior().setTerrainSurface(ridge);
            propagator.getDefaultConnectionBehavior().setMinimumHeightAboveTerrain(300.0);
            PropagatedRoute route = propagator.propagateFromTime(T0);
            assertFalse(route.getHasConfigurationErrors());
            ParametricRouteSegment leg = connections(route).get(0);
            double lowest = Double.MAX_VALUE;
            double highest = -Double.MAX_VALUE;
            // Takes 401 evenly spaced samples over the leg's duration, both ends included.
            // Clearance is the height above the ellipsoid minus the ridge height at the sampled
            // ground point.
            for (int i = 0; i <= 400; i++) {
                Duration t = Duration.fromSeconds(seconds(leg) * i / 400.0);
                Cartographic ground = leg.getSurfaceGeometry().traverseSurface(leg.getProfileGeometry().getSurfaceMotion(t));
                double clearance = leg.getHeight(t, ellipsoid) - ridge.getHeightRelativeToShape(ground.getLongitude(), ground.getLatitude());
                lowest = Math.min(lowest, clearance);
                highest = Math.max(highest, clearance);
            }
            // Following terrain holds the clearance at exactly 1000 m. Avoiding must stay above
            // the 300 m minimum yet dip below 999 m, which proves it is not just following at 1000
            // m.
            if (kind == DefaultProfileBehavior.FOLLOW_TERRAIN) {
                // Keeps its neighbours' 1000 m, measured above the ridge.
                assertEquals(1000.0, lowest, 1e-3);
                assertEquals(1000.0, highest, 1e-3);
            } else {
                // Climbs over the ridge (1500 m) with at least the minimum clearance.
                assertTrue(lowest >= 300.0 - 1e-3, "clearance " + lowest);
                assertTrue(lowest < 999.0, "clearance " + lowest);
            }
        }
    }

    // J18: a connection must stand between two procedures.
    @Test
    void misplacedConnectionsAreRefused() {
        // The three lists place a connection first, two connections in a row, and a connection
        // last. Each is refused only when propagation runs, not when the propagator is
        // constructed.
        TurnAfterWaypointProcedure a = turnAfter(W1);
        TurnAfterWaypointProcedure b = turnAfter(W2);
        ProfileRouteConnection c1 = new ProfileRouteConnection(earth(), standardProfile());
        ProfileRouteConnection c2 = new ProfileRouteConnection(earth(), standardProfile());
        assertThrows(IllegalStateException.class, () -> new RoutePropagator(c1, a, b).propagateFromTime(T0));
        assertThrows(IllegalStateException.class, () -> new RoutePropagator(a, c1, c2, b).propagateFromTime(T0));
        assertThrows(IllegalStateException.class, () -> new RoutePropagator(a, b, c1).propagateFromTime(T0));
    }

    // J19: propagating toward a stop time gives the forward route's geometry, ending at that time.
    @Test
    void backwardPropagationEndsAtTheGivenTimeWithTheForwardGeometry() {
        // One propagator serves both directions, so the forward and backward routes share their
        // procedures and connections.
        RoutePropagator propagator = new RoutePropagator(turnAfter(W1), turnAfter(W2), turnAfter(W3));
        PropagatedRoute forward = propagator.propagateFromTime(T0);
        // The stop time lies one day after T0.
        JulianDate stop = T0.addSeconds(86400.0);
        PropagatedRoute backward = propagator.propagateTowardTime(stop);

        // The backward route must end exactly at stop and last as long as the forward route.
        double duration = forward.getStart().secondsDifference(forward.getStop());
        assertEquals(0.0, backward.getStop().secondsDifference(stop), 1e-9);
        assertEquals(duration, backward.getStart().secondsDifference(backward.getStop()), 1e-6);
        PointEvaluator ahead = forward.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        PointEvaluator back = backward.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        // The start and end positions are compared as Cartesian vectors to 1 mm, against W1 and W3
        // converted on the same ellipsoid.
        assertEquals(0.0, Cartesian.subtract(back.evaluate(backward.getStart()), earth().cartographicToCartesian(W1)).getMagnitude(), 1e-3);
        assertEquals(0.0, Cartesian.subtract(back.evaluate(stop), earth().cartographicToCartesian(W3)).getMagnitude(), 1e-3);
        // Nine interior samples, at tenths of the duration, are taken at the same elapsed offset
        // from each route's start. The backward route is the forward one shifted in time.
        for (int i = 1; i < 10; i++) {
            double elapsed = duration * i / 10.0;
            Cartesian expected = ahead.evaluate(T0.addSeconds(elapsed));
            assertEquals(0.0, Cartesian.subtract(back.evaluate(backward.getStart().addSeconds(elapsed)), expected).getMagnitude(), 1e-3);
        }
    }

    // The progress a caller is given only moves forward, also when connections are configured twice
    // (an inscribed turn needs both of its connections).
    @Test
    void reportedProgressNeverGoesBack() {
        // Records each reported percentage in the order it arrives.
        List<Integer> reported = new ArrayList<Integer>();
        ITrackCalculationProgress tracker = new ITrackCalculationProgress() {
            @Override
            public boolean getCancellationPending() {
                return false;
            }

            @Override
            public void reportProgress(int percentComplete, Object state) {
                reported.add(percentComplete);
            }
        };
        // Two inscribed turns in a row, propagated backward toward T0, so each turn's connections
        // are configured more than once.
        new RoutePropagator(turnAfter(W1), new InscribedTurnProcedure(W2, RADIUS, SPEED), new InscribedTurnProcedure(W3, RADIUS, SPEED),
                            turnAfter(deg(11.0, 58.5, 1000.0))).propagateTowardTime(T0, tracker);
        // Percentages must never decrease, and the final report must be exactly 100.
        for (int i = 1; i < reported.size(); i++) {
            assertTrue(reported.get(i) >= reported.get(i - 1), "progress " + reported);
        }
        assertEquals(100, (int) reported.get(reported.size() - 1));
    }

    // A cancellation asked for while connections and profiles are configured ends the propagation.
    @Test
    void cancelledPropagationEndsWithACancellation() {
        // A one-element array lets the anonymous class count reports. Cancellation reads as
        // pending from the third report onward.
        int[] reports = { 0 };
        ITrackCalculationProgress cancelling = new ITrackCalculationProgress() {
            @Override
            public boolean getCancellationPending() {
                return reports[0] >= 3;
            }

            @Override
            public void reportProgress(int percentComplete, Object state) {
                reports[0]++;
            }
        };
        // Three close waypoints give the propagator connections and profiles to configure. The
        // pending cancellation must surface as CancellationException from propagateFromTime.
        RoutePropagator propagator = new RoutePropagator(turnAfter(deg(-45.0, -20.0, 1000.0)), turnAfter(deg(-44.8, -20.1, 1000.0)),
                                                         turnAfter(deg(-44.6, -20.0, 1000.0)));
        assertThrows(CancellationException.class, () -> propagator.propagateFromTime(T0, cancelling));
    }

    // J20: a next waypoint inside the turn, or a climb beyond the connection's dynamics, is reported
    // on the procedure or connection concerned; a clean route has no results.
    @Test
    void configurationProblemsAreReportedWhereTheyArise() {
        // w3 lies about 1 km south and 1 km east of w2, so the right turn after w2 (r = 2 km) encloses it.
        Cartographic w2 = deg(11.0, 60.0, 1000.0);
        // The divisors are about the parallel radius (3197 km, as in parallelArc) and the meridian
        // radius (about 6384 km) at 60°. Each offset is therefore about 1 km.
        Cartographic w3 = deg(11.0 + Math.toDegrees(1000.0 / 3197000.0), 60.0 - Math.toDegrees(1000.0 / 6384000.0), 1000.0);
        // With a right turn heading east, the turn centre lies 2 km due south of w2. w3 is about
        // sqrt(1000² + 1000²) ≈ 1414 m from it, inside the circle, which the assertion confirms.
        GeodesicData centre = geodesic().Direct(60.0, 11.0, 180.0, 2000.0);
        assertTrue(geodesic().Inverse(centre.lat2, centre.lon2, Math.toDegrees(w3.getLatitude()), Math.toDegrees(w3.getLongitude())).s12 < 2000.0);
        TurnAfterWaypointProcedure middle = new TurnAfterWaypointProcedure(w2, 2000.0, SPEED);
        middle.setTurnDirection(WaypointTurnDirection.RIGHT);
        PropagatedRoute inside = new RoutePropagator(turnAfter(W1), middle, turnAfter(w3)).propagateFromTime(T0);
        // The fault is reported on the turning procedure alone. Its entry is configured correctly,
        // its exit is impossible with NEXT_POINT_INSIDE_TURN, and the connection list stays empty.
        assertTrue(inside.getHasConfigurationErrors());
        assertTrue(inside.getConnectionConfigurationResults().isEmpty());
        assertEquals(1, inside.getProcedureConfigurationResults().size());
        ProcedureConfigurationResult turn = inside.getProcedureConfigurationResults().get(0);
        assertSame(middle, turn.getProcedure());
        assertEquals(SurfaceConnectionStatus.CONFIGURED_CORRECTLY, turn.getSurfaceEntryResult().getConnectionStatus());
        assertEquals(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE, turn.getSurfaceExitResult().getConnectionStatus());
        assertEquals(TurnAfterWaypointProcedure.ConfigurationData.NEXT_POINT_INSIDE_TURN, turn.getSurfaceExitResult().getData());

        // Fixed heights 1000 m and 2000 m, 55.8 km apart at 60 m/s: the climb needs about 1.08 m/s.
        TurnAfterWaypointProcedure low = new TurnAfterWaypointProcedure(earth(), W1, RADIUS, new ConstantHeightProfile(SPEED, 1000.0, RouteHeightReference.SURFACE_SHAPE));
        TurnAfterWaypointProcedure high = new TurnAfterWaypointProcedure(earth(), w2, RADIUS, new ConstantHeightProfile(SPEED, 2000.0, RouteHeightReference.SURFACE_SHAPE));
        // At 60 m/s the 55.8 km take about 930 s, so climbing 1000 m needs about 1.08 m/s. The
        // standard dynamics allow it and the route is clean.
        RoutePropagator propagator = new RoutePropagator(low, high);
        PropagatedRoute clean = propagator.propagateFromTime(T0);
        assertFalse(clean.getHasConfigurationErrors());
        assertTrue(clean.getProcedureConfigurationResults().isEmpty());
        assertTrue(clean.getConnectionConfigurationResults().isEmpty());
        // Lowering the two 20.0 values to 0.5 puts them below the needed 1.08 m/s. The violation
        // is reported on the connection, with low and high as its neighbours, and no procedure
        // result appears.
        propagator.getDefaultConnectionBehavior().setDynamics(new ProfileDynamics(0.5, 9.80665, 0.5, 9.80665, 9.80665, 9.80665));
        PropagatedRoute tooSteep = propagator.propagateFromTime(T0);
        assertTrue(tooSteep.getHasConfigurationErrors());
        assertTrue(tooSteep.getProcedureConfigurationResults().isEmpty());
        assertEquals(1, tooSteep.getConnectionConfigurationResults().size());
        ConnectionConfigurationResult climb = tooSteep.getConnectionConfigurationResults().get(0);
        assertSame(low, climb.getPreviousProcedure());
        assertSame(high, climb.getNextProcedure());
        assertEquals(HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS, climb.getProfileResult().getHeightConfigurationResult().getConnectionStatus());
    }

    // J20: a propagator with no segments, no iterations or no central body is refused.
    @Test
    void invalidPropagatorSettingsAreRefused() {
        // Each refusal names the offending property in quotes: an empty segment list, an iteration
        // limit of zero, or a null central body. The last case is checked on the backward path.
        PropertyInvalidException empty = assertThrows(PropertyInvalidException.class, () -> new RoutePropagator().propagateFromTime(T0));
        assertTrue(empty.getMessage().contains("'Segments'"));
        RoutePropagator noIterations = new RoutePropagator(turnAfter(W1), turnAfter(W2));
        noIterations.setIterationLimit(0);
        PropertyInvalidException iterations = assertThrows(PropertyInvalidException.class, () -> noIterations.propagateFromTime(T0));
        assertTrue(iterations.getMessage().contains("'IterationLimit'"));
        RoutePropagator noBody = new RoutePropagator(turnAfter(W1), turnAfter(W2));
        noBody.setCentralBody(null);
        PropertyInvalidException body = assertThrows(PropertyInvalidException.class, () -> noBody.propagateTowardTime(T0));
        assertTrue(body.getMessage().contains("'CentralBody'"));
    }

    // J21: routes joined end to start make one route; a gap between them is refused.
    @Test
    void joinedRoutesSpanTheirMembersInOrder() {
        // w4 lies south-west of W3, giving the onward route a single leg.
        Cartographic w4 = deg(11.0, 58.5, 1000.0);
        PropagatedRoute first = new RoutePropagator(turnAfter(W1), turnAfter(W2), turnAfter(W3)).propagateFromTime(T0);
        RoutePropagator onward = new RoutePropagator(turnAfter(W3), turnAfter(w4));
        // The second route starts at exactly the first's stop time and repeats W3 as its first
        // waypoint, so the two routes abut.
        PropagatedRoute second = onward.propagateFromTime(first.getStop());
        PropagatedRoute joined = new PropagatedRoute(List.of(first, second));

        assertEquals(0.0, joined.getStart().secondsDifference(T0), 1e-9);
        assertEquals(0.0, joined.getStop().secondsDifference(second.getStop()), 1e-9);
        // The joined segment list must equal the two member lists concatenated in order.
        List<ParametricRouteSegment> segments = new ArrayList<ParametricRouteSegment>(first.getSegments());
        segments.addAll(second.getSegments());
        assertEquals(segments, joined.getSegments());
        // The rhumb line from w3 to w4 is the second route's only leg.
        double expected = first.getOverallSurfaceDistance() + new EllipsoidRhumbLine(earth(), W3, w4).getSurfaceDistance();
        assertEquals(expected, joined.getOverallSurfaceDistance(), 1e-3);
        // The evaluator and its clone are both checked 100 s before the end, a time inside the
        // second route. The clone must answer on its own, without relying on the evaluator it came
        // from.
        MotionEvaluator1<Cartographic> along = joined.getCartographicEvaluator(new EvaluatorGroup());
        @SuppressWarnings("unchecked")
        MotionEvaluator1<Cartographic> copy = (MotionEvaluator1<Cartographic>) along.clone(new CopyContext());
        JulianDate late = second.getStop().addSeconds(-100.0);
        Cartographic expectedLate = second.getCartographicEvaluator(new EvaluatorGroup()).evaluate(late);
        assertSamePoint(expectedLate, along.evaluate(late));
        assertSamePoint(expectedLate, copy.evaluate(late));
        assertSamePoint(w4, along.evaluate(joined.getStop()));
        // A scalar evaluator of the joined route copies its own segment list too.
        ScalarEvaluator height = new ScalarRouteHeight(joined, new EllipsoidTerrainProvider()).getEvaluator(new EvaluatorGroup());
        assertEquals(1000.0, ((ScalarEvaluator) height.clone(new CopyContext())).evaluate(late), 1e-6);

        // Starting the onward route one second late leaves a gap, and joining across it throws
        // IllegalStateException.
        PropagatedRoute afterAGap = onward.propagateFromTime(first.getStop().addSeconds(1.0));
        assertThrows(IllegalStateException.class, () -> new PropagatedRoute(List.of(first, afterAGap)));
    }

    // A rhumb-line strategy called per ConnectionStrategy's contract (start, heading, distance):
    // due east from w1 it runs along the 60th parallel, and its heading never changes.
    @Test
    void rhumbLineStrategyTakesHeadingThenDistance() {
        // A heading of π/2 radians is due east, and the leg is 50 km long.
        ConnectionStrategy strategy = new RhumbLineConnectionStrategy(earth());
        double east = Math.PI / 2.0;
        double distance = 50000.0;
        // A rhumb line holds its heading, so the final heading equals the initial one to 1e-12.
        assertEquals(east, strategy.getFinalHeading(earth(), W1, east, distance), 1e-12);
        EllipsoidSurfaceCurve curve = strategy.getSurfaceCurve(earth(), W1, east, distance);
        assertEquals(distance, curve.getSurfaceDistance(), 1e-6);
        // The curve stays on W1's latitude, and its parallel arc length must equal the 50 km
        // requested to 1 mm.
        assertEquals(W1.getLatitude(), curve.getFinalPoint().getLatitude(), 1e-9);
        assertEquals(distance, parallelArc(W1, curve.getFinalPoint()), 1e-3);
    }
}
