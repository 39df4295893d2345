package agi.foundation.routedesign.internal;

import agi.foundation.Trig;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.routedesign.ClosedTurnDirection;

import javax.annotation.Nonnull;

/**
  An angular region defined by a start angle, a stop angle, a branch cut placed opposite the
  middle of the region, and the sense of rotation from the start angle to the stop angle.
*/
@Deprecated
@Internal
public class AngularRegion
{
  public AngularRegion(double startAngle, double stopAngle, @Nonnull ClosedTurnDirection senseOfRotation, double extraRevolutions)
  {
    setup(startAngle, stopAngle, senseOfRotation, extraRevolutions);
  }

  private double m_startAngle;
  private double m_stopAngle;
  private double m_branchCut;
  @Nonnull
  private ClosedTurnDirection m_turnDirection = ClosedTurnDirection.getDefault();

  private final void setup(double startAngle, double stopAngle, @Nonnull ClosedTurnDirection senseOfRotation, double maximumExtraRevolutions)
  {
    // Start and stop angles equivalent to within about 1e-8 radians are treated as equal, giving a
    // zero span instead of a full turn.
    if (Trig.areAnglesEquivalent(startAngle, stopAngle, 1.0539284253265964e-08))
      stopAngle = startAngle;

    // Clamp the stop angle, specified by the user, to the principal range of an angular region
    // defined by the sense of rotation of the initial parameters.
    double angularSpan = (stopAngle - startAngle) % (2.0 * Math.PI);

    // A right turn forces a span in the range 0 to 2pi, and a left turn forces a span in the range
    // -2pi to 0. For example, with a start of 0 and a stop of -pi/2, a right turn gives a span of
    // 3pi/2.
    if (senseOfRotation == ClosedTurnDirection.RIGHT)
    {
      if (angularSpan < 0.0)
        angularSpan += 2.0 * Math.PI;
    }

    else if (senseOfRotation == ClosedTurnDirection.LEFT)
    {
      if (angularSpan > 0.0)
        angularSpan -= 2.0 * Math.PI;
    }

    // By default the branch cut is placed directly opposite the mid-range of the angular region.
    m_branchCut = Trig.zeroToTwoPi(startAngle + (angularSpan / 2.0) + Math.PI);

    // The span is passed unchanged; only the start angle is shifted by whole turns, so the span is
    // preserved.
    setAngularRegion(startAngle, m_branchCut, angularSpan, maximumExtraRevolutions);

    m_turnDirection = senseOfRotation;
  }

  private final void setAngularRegion(double startAngle, double branchCut, double angularSpan, double maximumExtraRevolutions)
  {
    double startNew = startAngle;
    double stopNew;

    // A zero span takes the positive branch, so it adds the extra revolutions instead of
    // subtracting them.
    if (angularSpan >= 0.0)
    {
      // Shift the start angle by whole revolutions until it lies between the branch cut
      // and one revolution past the branch cut.
      {
        while (startNew < branchCut)
          startNew += 2.0 * Math.PI;
        while (startNew > (branchCut + 2.0 * Math.PI))
          startNew -= 2.0 * Math.PI;
      }

      // Construct the stop angle of the angular region by adding its span and any extra revolutions to its start angle.
      stopNew = startNew + angularSpan + (maximumExtraRevolutions * 2.0 * Math.PI);
      m_startAngle = startNew;
      m_stopAngle = stopNew;
    }

    // Do the same thing as the above code except the ends are flipped and the loops now read in the opposite
    // order.  The sign is also flipped for the extra revolutions.
    else
    {
      // Determine the start angle just like in the above code except bounds use the negative direction.
      {
        while (startNew > branchCut)
          startNew -= 2.0 * Math.PI;
        while (startNew < (branchCut - 2.0 * Math.PI))
          startNew += 2.0 * Math.PI;
      }
      // Construct the stop angle just like in the above code except bounds use the negative direction.
      stopNew = startNew + angularSpan - (maximumExtraRevolutions * 2.0 * Math.PI);
      m_startAngle = startNew;
      m_stopAngle = stopNew;
    }
  }

  public final double getStartAngle()
  {
    return m_startAngle;
  }

  public final double getStopAngle()
  {
    return m_stopAngle;
  }

  public final double getAngularSpan()
  {
    return (m_stopAngle - m_startAngle);
  }

  /**
   * The small tolerance stops a span of exactly 2pi·n, computed as slightly less, from truncating
   * to n-1.
   */
  public final int getNumberOfRevolutions()
  {
    // The number of whole revolutions in the angular span, truncated after adding a small tolerance.
    return (int)Math.abs((getAngularSpan() / (2.0 * Math.PI)) + 1e-14);
  }

  @Nonnull
  public final ClosedTurnDirection getAngularSenseOfRotation()
  {
    return m_turnDirection;
  }
}
