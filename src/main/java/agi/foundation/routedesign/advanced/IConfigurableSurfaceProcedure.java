package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;

import java.util.List;

import javax.annotation.Nonnull;

/**
 Provides a common way to connect geometric surface segments through procedures that accommodate those connections by making them continuous.
  */
@Deprecated
@Internal
public interface IConfigurableSurfaceProcedure
{
	/**
	 * Every procedure must supply a non-null anchor point, the location its surface connections
	 * are built around.
	 */
	@Nonnull Cartographic getAnchorPoint();

	/**
	 * Entry and exit configuration both take the shared connection list plus an index marking
	 * where the active segment starts or ends.
	 */
	SurfaceConfigurationResult configureEntry(List<ConfigurableConnection> connection, int startOfActiveSegment);

	SurfaceConfigurationResult configureExit(List<ConfigurableConnection> connection, int endOfActiveSegment);

	@Nonnull SurfaceProcedureConnectionDependency getConnectionDependency();

	@Nonnull SurfaceSegment getSurfaceSegment();

	double getSurfacePathComputationalWeight();
}
