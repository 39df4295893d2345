package agi.foundation.routedesign.advanced;

import agi.foundation.compatibility.Enumeration;

import javax.annotation.Nonnull;

/**
  An enumeration of possible dependences between procedures.
*/
public enum SurfaceProcedureConnectionDependency implements Enumeration
{
  /**
    The exit from the previous procedure must be configured before the entry to the next.
  */
  PREVIOUS_CONNECTION_FIRST(0),

  /**
    The entry to the next procedure must be configured before the exit from the last.
  */
  NEXT_CONNECTION_FIRST(1),

  /**
    Each procedure's entry and exit must be configured in an interlocking sequence.
  */
  BOTH_CONNECTIONS_NEEDED(2),

  /**
    The procedure can be configured without previous or next connections.
  */
  NO_DEPENDENCY(3);

  /**
   * The integer values are used by getFromValue, so they must stay 0 to 3 and match the switch
   * below.
   */
  private SurfaceProcedureConnectionDependency(int value)
  {
    m_value = value;
  }

  private final int m_value;

  public int getValue()
  {
    return m_value;
  }

  @Nonnull
  public static SurfaceProcedureConnectionDependency getFromValue(int value)
  {
    switch (value)
    {
      case 0: return PREVIOUS_CONNECTION_FIRST;
      case 1: return NEXT_CONNECTION_FIRST;
      case 2: return BOTH_CONNECTIONS_NEEDED;
      case 3: return NO_DEPENDENCY;
      // Any value outside 0 to 3 is rejected rather than mapped to a default.
      default: throw new IllegalArgumentException("Undefined enum value.");
    }
  }

  /**
   * The default is PREVIOUS_CONNECTION_FIRST, value 0.
   */
  @Nonnull
  public static SurfaceProcedureConnectionDependency getDefault()
  {
    return PREVIOUS_CONNECTION_FIRST;
  }
}
