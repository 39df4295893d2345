package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.SurfaceSegment;

/**
 * Defines the motion of an object over a surface motion profile.
 */
public abstract class RouteProfile {

    /**
     * Initializes a new instance.
     */
    protected RouteProfile() {
        // The license is checked at construction, so no profile can be created without a valid
        // license.
        ComponentLibrary.getRouteDesign().validateLicense();
    }

    /**
     * Creates a {@link ConfigurableProfile} object from the wrapper definition.
     * @param sharedSurface The surface path that the profile will follow.
     * @returns A new {@link ConfigurableProfile}.
     */
    public abstract ConfigurableProfile createConfigurableProfile(SurfaceSegment sharedSurface);
}
