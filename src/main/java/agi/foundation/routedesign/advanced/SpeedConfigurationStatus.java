package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 * Indicates the status of a speed configuration.
 */
public enum SpeedConfigurationStatus
	implements Enumeration
{
	/**
	 * The connection was successful.
	 */
	DYNAMICS_MATCH(0),

	/**
	 * The initial speed does not match and the first 2 speed derivatives of the initial surface
	 * curve are undefined.
	 */
	INITIAL_SPEED_UNMATCHED(1),

	/**
	 * The final speed does not match and the first 2 speed derivatives of the final surface curve
	 * are undefined.
	 */
	FINAL_SPEED_UNMATCHED(2),

	/**
	 * The initial and final speeds do not match and the first 2 speed derivatives of the initial
	 * and final surface curves are undefined.
	 */
	BOTH_SPEEDS_UNMATCHED(3),

	/**
	 * The speed derivative of the initial surface curve does not match the speed derivative of the
	 * connection profile segments.
	 */
	VIOLATES_PROFILE_DYNAMICS(4),

	/**
	 * The connection status is unknown.
	 */
	UNKNOWN(5);

	/**
	 * These integers are what getValue returns and what getFromValue maps back, so renumbering
	 * changes both.
	 */
	SpeedConfigurationStatus(int value)
	{
		this.value = value;
	}

	private final int value;

	/**
	 * Gets the integer value of the enumeration.
	 *
	 * @return
	 *     The integer value of the enumeration.
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * Gets the type associated with the specified integer value.
	 * 
	 * @param value
	 *     An integer value that corresponds to an enumerated constant.
	 * 
	 * @return
	 *     The enum associated with the specified integer value.
	 */
	@Nonnull
	public static SpeedConfigurationStatus getFromValue(int value)
	{
		switch (value)
		{
			case 0: return DYNAMICS_MATCH;
			case 1: return INITIAL_SPEED_UNMATCHED;
			case 2: return FINAL_SPEED_UNMATCHED;
			case 3: return BOTH_SPEEDS_UNMATCHED;
			case 4: return VIOLATES_PROFILE_DYNAMICS;
			case 5: return UNKNOWN;
			// Any integer outside 0 to 5 throws rather than mapping to UNKNOWN.
			default: throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	/**
	 * Gets the default enum value.
	 * 
	 * @return
	 *     The default enum value.
	 */
	@Nonnull
	public static SpeedConfigurationStatus getDefault()
	{
		return DYNAMICS_MATCH;
	}
}
