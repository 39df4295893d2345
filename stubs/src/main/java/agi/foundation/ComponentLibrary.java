// Stand-in for the absent core library's type agi.foundation.ComponentLibrary: only the members this library calls.
// Licensing is not available here: validateLicense() always refuses; tests replace getRouteDesign() by static mocking.
package agi.foundation;

import javax.annotation.Nonnull;

/**
 * Entry point to the licensed components of the library.
 */
public class ComponentLibrary {
    private static final LicensedComponent s_routeDesign = new LicensedComponent();

    private ComponentLibrary() {
    }

    /** Returns the licensed component that covers route design. */
    @Nonnull
    public static LicensedComponent getRouteDesign() {
        return s_routeDesign;
    }

    /**
     * A component whose use needs a licence.
     */
    public static class LicensedComponent {
        protected LicensedComponent() {
        }

        /**
         * Checks that the component is licensed. No licence can be installed in this stand-in, so
         * this always throws.
         *
         * @throws IllegalStateException always: no route design licence is available.
         */
        public void validateLicense() {
            // Always throws here; the core library passes when a licence is installed.
            throw new IllegalStateException(
                    "No route design licence is available: route design components cannot be used.");
        }
    }
}
