package agi.foundation.routedesign.advanced;

import javax.annotation.Nonnull;

/**
 * A speed configuration result, indicating whether the dynamics match.
 */
public class SpeedConfigurationResult
{
	/**
	 * Initializes a new instance of the SpeedConfigurationResult class.
	 * 
	 * @param connectionStatus Status of speed configuration.
	 */
	public SpeedConfigurationResult(@Nonnull SpeedConfigurationStatus connectionStatus)
	{
		// With no helper data given, the data defaults to the status name.
		this(connectionStatus, connectionStatus.toString());
	}

	/**
	 * Initializes a new instance of the SpeedConfigurationResult class.
	 * 
	 * @param connectionStatus Status of speed configuration.
	 * @param data Helper data.
	 */
	public SpeedConfigurationResult(@Nonnull SpeedConfigurationStatus connectionStatus, Object data)
	{
		m_connectionStatus = connectionStatus;
		m_data = data;
	}

	/**
	 * Gets the status of the speed configuration.
	 *
	 * @return
	 *     The status of the speed configuration.
	 */
	@Nonnull
	public final SpeedConfigurationStatus getConnectionStatus()
	{
		return m_connectionStatus;
	}

	/**
	 * Gets any helper data.
	 *
	 * @return
	 *     Any helper data.
	 */
	public final Object getData()
	{
		return m_data;
	}

	/**
	 * The initializer is always overwritten by the constructors; it only documents the default.
	 */
	@Nonnull
	private SpeedConfigurationStatus m_connectionStatus = SpeedConfigurationStatus.getDefault();

	private Object m_data;
}
