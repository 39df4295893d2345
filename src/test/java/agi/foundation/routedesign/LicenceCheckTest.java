package agi.foundation.routedesign;

import static org.junit.jupiter.api.Assertions.assertThrows;

import agi.foundation.coordinates.Cartographic;

import org.junit.jupiter.api.Test;

/**
 * Outside {@link LicensedTestExtension} the licence check stays in force: no route component can be built.
 */
class LicenceCheckTest {

    /**
     * No LicensedTestExtension here, so the real licence check runs and each constructor must
     * fail.
     */
    @Test
    void routeComponentsCannotBeBuiltWithoutALicence() {
        Cartographic waypoint = new Cartographic(0.0, 0.0, 0.0);
        // Each constructor gets its own assertThrows, so every component is checked on its own and
        // the first failure cannot hide the others.
        assertThrows(IllegalStateException.class, () -> new TurnAfterWaypointProcedure(waypoint, 1000.0, 50.0));
        assertThrows(IllegalStateException.class, () -> new ConstantHeightProfile(50.0, 0.0, RouteHeightReference.SURFACE_SHAPE));
        assertThrows(IllegalStateException.class, () -> new RoutePropagator());
    }
}
