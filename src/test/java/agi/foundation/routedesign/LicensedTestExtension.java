package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

/**
 * The one test-only way past the licence check: while a test runs, {@code ComponentLibrary.getRouteDesign}
 * is mocked statically so that {@code validateLicense()} does nothing. Outside the tests the check stays in force.
 */
public final class LicensedTestExtension implements BeforeEachCallback, AfterEachCallback {

    /**
     * A namespace keyed by this class keeps the stored mock apart from other extensions' entries
     * in the same store.
     */
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(LicensedTestExtension.class);

    @Override
    public void beforeEach(ExtensionContext context) {
        // A static mock stays active on this thread until it is closed. Every other static method
        // of ComponentLibrary returns Mockito's default value while it is open.
        MockedStatic<ComponentLibrary> library = Mockito.mockStatic(ComponentLibrary.class);
        // A plain Mockito mock does nothing on void calls, so validateLicense() passes.
        ComponentLibrary.LicensedComponent routeDesign = Mockito.mock(ComponentLibrary.LicensedComponent.class);
        library.when(ComponentLibrary::getRouteDesign).thenReturn(routeDesign);
        // The store carries the mock from beforeEach to afterEach of the same test.
        context.getStore(NAMESPACE).put(MockedStatic.class, library);
    }

    @Override
    public void afterEach(ExtensionContext context) {
        // The mock must be closed after each test. A mock left open would leak the bypass into
        // later tests on this thread, and the next mockStatic call on the thread would fail.
        context.getStore(NAMESPACE).remove(MockedStatic.class, MockedStatic.class).close();
    }
}
