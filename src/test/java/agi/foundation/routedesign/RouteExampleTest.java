/*
 * Builds a three-waypoint route from turn-after-waypoint procedures, propagates it from a fixed
 * epoch, and checks the evaluated position at its start, its stop and halfway through. Positions
 * are compared as Earth-fixed Cartesian points from the Earth's ellipsoid. The start and stop must
 * fall within a millimetre of the first and third waypoints. The midpoint must keep the route's
 * common height and lie between the outer waypoints.
 */
package agi.foundation.routedesign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import agi.foundation.EvaluatorGroup;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.PointEvaluator;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.time.JulianDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

/**
 * The README's example, run as written.
 */
@ExtendWith(LicensedTestExtension.class)
class RouteExampleTest {

    @Test
    void threeWaypointRouteStartsAtTheFirstAndStopsAtTheLast() {
        // Longitudes and latitudes are in radians. All three waypoints share a 1000 m height,
        // which the midpoint height check below relies on.
        Cartographic first = new Cartographic(Math.toRadians(-75.0), Math.toRadians(40.0), 1000.0);
        Cartographic second = new Cartographic(Math.toRadians(-74.8), Math.toRadians(40.1), 1000.0);
        Cartographic third = new Cartographic(Math.toRadians(-74.6), Math.toRadians(40.0), 1000.0);
        double turningRadius = 1000.0; // metres
        double speed = 60.0;           // metres per second

        RoutePropagator propagator = new RoutePropagator(
                new TurnAfterWaypointProcedure(first, turningRadius, speed),
                new TurnAfterWaypointProcedure(second, turningRadius, speed),
                new TurnAfterWaypointProcedure(third, turningRadius, speed));
        // The start and stop dates read below come from this propagation, which begins at the
        // given epoch.
        PropagatedRoute route = propagator.propagateFromTime(new JulianDate(2451545, 0.0));

        PointEvaluator evaluator = route.createPointFromRoute().getEvaluator(new EvaluatorGroup());
        Cartesian start = evaluator.evaluate(route.getStart());
        Cartesian stop = evaluator.evaluate(route.getStop());

        Ellipsoid earth = CentralBodiesFacet.getFromContext().getEarth().getShape();
        assertFalse(route.getHasConfigurationErrors());
        // The 1e-3 tolerance is in the metres of the ellipsoid's Cartesian coordinates, so the
        // ends must match the waypoints to a millimetre.
        assertEquals(0.0, Cartesian.subtract(start, earth.cartographicToCartesian(first)).getMagnitude(), 1e-3);
        assertEquals(0.0, Cartesian.subtract(stop, earth.cartographicToCartesian(third)).getMagnitude(), 1e-3);

        // Half way through, the vehicle is between the waypoints at the route's height.
        JulianDate middle = route.getStart().addSeconds(route.getStop().secondsDifference(route.getStart()) / -2.0);
        Cartographic halfWay = earth.cartesianToCartographic(evaluator.evaluate(middle));
        assertEquals(1000.0, halfWay.getHeight(), 1e-3);
        // The midpoint longitude must lie strictly between the first waypoint's -75 degrees and
        // the third's -74.6 degrees. Its latitude is not checked.
        assertEquals(true, halfWay.getLongitude() > first.getLongitude() && halfWay.getLongitude() < third.getLongitude());
    }
}
