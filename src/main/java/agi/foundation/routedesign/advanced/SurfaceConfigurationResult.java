package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**
 Reports the result of configuring a segment, and includes a string suitable for diagnostics.
*/
public class SurfaceConfigurationResult
{
    /**
     Initializes a new instance of the <see cref="SurfaceConfigurationResult"/> class.
     Sets the data equal to the status. This is used by the static instances in this class.

     @param status Reports the connection status
    */
    public SurfaceConfigurationResult(@Nonnull SurfaceConnectionStatus status)
    {
        // The status text serves as the diagnostic data, so the shared static results below need
        // no separate message.
        this(status, status.toString());
    }

    /**
     Initializes a new instance of the <see cref="SurfaceConfigurationResult"/> class.

     @param status Reports the connection status.
     @param data Includes a string suitable for diagnostics to be used when generating real-time messages.
    */
    public SurfaceConfigurationResult(@Nonnull SurfaceConnectionStatus status, Object data)
    {
        m_connectionStatus = status;
        m_data = data;
    }

    /**
     * The initializer is always replaced by the constructor; it only guarantees a non-null value
     * for the annotation.
     */
    @Nonnull
    private SurfaceConnectionStatus m_connectionStatus = SurfaceConnectionStatus.getDefault();
    /**
     * Arbitrary diagnostic payload; null is accepted by the two-argument constructor.
     */
    private Object m_data;

    /**
     Gets a value indicating the connection status.

     @return A value indicating the connection status.
    */
    @Nonnull
    public final SurfaceConnectionStatus getConnectionStatus()
    {
        return m_connectionStatus;
    }

    /**
     Gets a string suitable for diagnostics to be used when generating real-time messages.

     @return A string suitable for diagnostics to be used when generating real-time messages.
    */
    public final Object getData()
    {
        return m_data;
    }

    /**
     Represents a <see cref="SurfaceConfigurationResult"/> with the <see cref="getConnectionStatus"/> property set to
     the <see cref="SurfaceConnectionStatus.ConfiguredCorrectly"/> value, which means the connection or segment could be
     configured correctly.

     @deprecated This is hidden from IntelliSense.  This method exists to support other AGI components and is not meant to be called directly.
    */
    @Deprecated
    @Internal
    public static final SurfaceConfigurationResult Configured = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONFIGURED_CORRECTLY);

    /**
     Represents a <see cref="SurfaceConfigurationResult"/> with the <see cref="getConnectionStatus"/> property set
     to the <see cref="SurfaceConnectionStatus.ConnectionIsImpossible"/> value, which means the connection or segment could not
     be configured correctly due to impossible physics.

     @deprecated This is hidden from IntelliSense.  This method exists to support other AGI components and is not meant to be called directly.
    */
    @Deprecated
    @Internal
    public static final SurfaceConfigurationResult Impossible = new SurfaceConfigurationResult(SurfaceConnectionStatus.CONNECTION_IS_IMPOSSIBLE);

    /**
     Represents a <see cref="SurfaceConfigurationResult"/> with the <see cref="getConnectionStatus"/> property set
     to the <see cref="SurfaceConnectionStatus.PreviousConnectionUnconfigured"/> value.

     @deprecated This is hidden from IntelliSense.  This method exists to support other AGI components and is not meant to be called directly.
    */
    @Deprecated
    @Internal
    public static final SurfaceConfigurationResult PreviousUnconfigured = new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED);

    /**
     Represents a <see cref="SurfaceConfigurationResult"/> with the <see cref="getConnectionStatus"/> property set
     to the <see cref="SurfaceConnectionStatus.NextConnectionUnconfigured"/> value.

     @deprecated This is hidden from IntelliSense.  This method exists to support other AGI components and is not meant to be called directly.
    */
    @Deprecated
    @Internal
    public static final SurfaceConfigurationResult NextUnconfigured = new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED);

    /**
     Represents a <see cref="SurfaceConfigurationResult"/> with the <see cref="getConnectionStatus"/> property set
     to the <see cref="SurfaceConnectionStatus.Unknown"/> value.

     @deprecated This is hidden from IntelliSense.  This method exists to support other AGI components and is not meant to be called directly.
    */
    @Deprecated
    @Internal
    public static final SurfaceConfigurationResult Unconfigured = new SurfaceConfigurationResult(SurfaceConnectionStatus.UNKNOWN);
}
