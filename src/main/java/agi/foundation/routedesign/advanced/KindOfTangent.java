package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
 A tangent can either be the incoming or outgoing tangent for its surface segment.
 */
public enum KindOfTangent
	implements Enumeration
{
	/**
	 An incoming tangent is the tangent at the start of its surface segment.
	 */
	INCOMING_TANGENT(0),

	/**
	 An outgoing tangent is the tangent at the end of its surface segment.
	 */
	OUTGOING_TANGENT(1);

	private final int value;

	private KindOfTangent(int value)
	{
		this.value = value;
	}

	/**
	 @return Returns an int representing the enum.
	 */
	public int getValue()
	{
		return this.value;
	}

	/**
	 Gets a KindOfTangent from an int.

	 @param value The int to get a KindOfTangent from.

	 @return Returns a KindOfTangent.
	 */
	@Nonnull
	public static KindOfTangent getFromValue(int value)
	{
		// Values are the ones given to each constant; any other int is rejected rather than mapped
		// to a default.
		switch (value)
		{
			case 0:
				return INCOMING_TANGENT;
			case 1:
				return OUTGOING_TANGENT;
			default:
				throw new IllegalArgumentException("Undefined enum value.");
		}
	}

	/**
	 Gets the default value of KindOfTangent.

	 @return Returns the first element of the enum.
	 */
	@Nonnull
	public static KindOfTangent getDefault()
	{
		// The first declared constant is INCOMING_TANGENT, so reordering the constants changes the
		// default.
		return values()[0];
	}
}
