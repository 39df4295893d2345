package agi.foundation.routedesign;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/// Specifies the closed turn direction of a circular hold.
public enum ClosedTurnDirection implements Enumeration
{
	/// The positive closed turn direction.
	RIGHT(0),

	/// The negative closed turn direction.
	LEFT(1);

	/**
	 * These indices are what getValue returns and what getFromValue accepts; keep both in step.
	 */
	ClosedTurnDirection(int index)
	{
		value = index;
	}

	private final int value;
	
	public int getValue()
	{
	  return value;
	}
	/**
	 * Get the <see cref="ClosedTurnDirection"/> from its underlying value.
	 * @param value The value of the enumeration.
	 * @return Returns the enumeration for the specified underlying value.
	 */
	@Nonnull
	public static ClosedTurnDirection getFromValue(int value)
	{
		switch (value)
		{
			case 0:
				return ClosedTurnDirection.RIGHT;
			case 1:
				return ClosedTurnDirection.LEFT;
			default:
				throw new java.lang.IllegalArgumentException("Undefined enum value.");
		}
	}
	
	@Nonnull 
	/**
	 * Returns the default value for the enumerator.
	 */
	public static ClosedTurnDirection getDefault()
	{
		// RIGHT is also the initial turn direction of CircularHoldProcedure.
		return ClosedTurnDirection.RIGHT;
	}
}
