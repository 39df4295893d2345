package agi.foundation.routedesign.advanced;

import agi.foundation.ITrackCalculationProgress;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Interface for configuring a {@link ConfigurableProfile} for any height profile types, to connect
 * to another {@link ConfigurableProfile} of another height profile type.
 * <p>
 * IConfigurableProfileConnection already knows the type of both profiles involved,
 * which is why it is implemented in one class, as opposed to each of the profile types
 * having knowledge of the details of implementation of the other profile type.
 * <p>
 * This class presumes both profiles are configured at this point, and its job is just to account
 * for the heights, surface points, and headings connecting.
 */
public interface IConfigurableProfileConnection
{
    /**
     * Configures a {@link ConfigurableProfile} to connect another {@link ConfigurableProfile}
     * to this {@link ConfigurableProfile}, for any height profile types.
     * <p>
     * This method configures the nextProfile to connect to the previous profile.
     * @param previousProfile The profile preceding the nextProfile being configured.
     * @param nextProfile The profile whose height profile is being configured.
     * @param progress Used to report and track changes in the progress of a particular configuration. Can be null.
     * @return An {@link ProfileConfigurationResult} object encapsulating the parameters modified
     * in order for the configuration to succeed.
     */
    ProfileConfigurationResult configureProfileAsConnection(@Nonnull ConfigurableProfile previousProfile, @Nonnull ConfigurableProfile nextProfile, @Nullable ITrackCalculationProgress progress);
}
