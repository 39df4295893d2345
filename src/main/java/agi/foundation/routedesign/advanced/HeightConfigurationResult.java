package agi.foundation.routedesign.advanced;

import javax.annotation.Nonnull;

/**
 * Struct holding the results of attempt to configure heights to connect.  Subclasses could contain other configuration results, such as speed.
 */
public class HeightConfigurationResult
{
    /**
     * Creates a new instance of <see cref="HeightConfigurationResult"/>.
     * @param status The connection status.
     */
    public HeightConfigurationResult(@Nonnull HeightConfigurationStatus status)
    {
        // The data defaults to the status constant's name, for example "HEIGHTS_MATCH".
        this(status, status.toString());
    }

    /**
     * Creates a new instance of <see cref="HeightConfigurationResult"/>.
     * @param status The connection status.
     * @param data Any data to attach to the configuration result.
     */
    public HeightConfigurationResult(@Nonnull HeightConfigurationStatus status, Object data)
    {
        m_connectionStatus = status;
        m_data = data;
    }

    /**
     * Gets the connection status.
     */
    @Nonnull
    public final HeightConfigurationStatus getConnectionStatus()
    {
        return m_connectionStatus;
    }

    /**
     * Every constructor overwrites this default.
     */
    @Nonnull
    private HeightConfigurationStatus m_connectionStatus = HeightConfigurationStatus.getDefault();

    /**
     * Gets an internal representation of connection data.
     */
    public final Object getData()
    {
        return m_data;
    }

    private Object m_data;
}
