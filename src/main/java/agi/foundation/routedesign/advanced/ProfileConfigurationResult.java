package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.annotations.Internal;

import javax.annotation.Nonnull;

/**
 * The results of a procedure configuration between two profiles.
 */
public class ProfileConfigurationResult
{
	/**
	 * Initializes a new instance of the ProfileConfigurationResult class.
	 * 
	 * @param status Status of the height configuration between the two profiles.
	 * @param speedStatus Status of the speed configuration between the two profiles.
	 */
	public ProfileConfigurationResult(@Nonnull HeightConfigurationStatus status, @Nonnull SpeedConfigurationStatus speedStatus)
	{
		// Each status is wrapped in a result that carries only the status; the helper data becomes
		// the status name.
		this(new HeightConfigurationResult(status), new SpeedConfigurationResult(speedStatus));
	}

	/**
	 * Initializes a new instance of the ProfileConfigurationResult class.
	 * 
	 * @param heightResult Result of the height configuration between the two profiles.
	 * @param speedResult Result of the speed configuration between the two profiles.
	 */
	public ProfileConfigurationResult(HeightConfigurationResult heightResult, SpeedConfigurationResult speedResult)
	{
		// Neither result is checked for null here, so the getters can return null when callers
		// pass null.
		m_heightConfigurationResult = heightResult;
		m_speedConfigurationResult = speedResult;
	}

	/**
	 * Gets the result of the height configuration done between the two profiles.
	 *
	 * @return
	 *     The result of the height configuration done between the two profiles.
	 */
	public final HeightConfigurationResult getHeightConfigurationResult()
	{
		return m_heightConfigurationResult;
	}

	/**
	 * Gets the result of the speed configuration done between the two profiles.
	 *
	 * @return
	 *     The result of the speed configuration done between the two profiles.
	 */
	public final SpeedConfigurationResult getSpeedConfigurationResult()
	{
		return m_speedConfigurationResult;
	}

	/**
	 * Result indicating configuration success.
	 */
	@Deprecated
	@Internal
	public static final ProfileConfigurationResult Success = new ProfileConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH, SpeedConfigurationStatus.DYNAMICS_MATCH);

	/**
	 * Set only by the constructors; there are no setters.
	 */
	private SpeedConfigurationResult m_speedConfigurationResult;
	private HeightConfigurationResult m_heightConfigurationResult;
}
