/*
 * Builds a composite segment from a required connection segment, with an optional entry turn
 * before it and an optional exit turn after it; each turn is taken from a SurfaceArc at parameter
 * 0.0. The pieces go both to the CompositeSurfaceSegment base and into fields of this class, and
 * those fields drive equality, hashing, dependency enumeration and deep copying. The start point
 * and heading come from the entry turn when it is present, otherwise from the connection segment.
 * The end point and heading likewise come from the exit turn or from the connection segment.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.CompositeSurfaceSegment;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceSegment;

import javax.annotation.Nonnull;

@Internal
@Deprecated
public final class CompositeCurveSegment extends CompositeSurfaceSegment
{
  public CompositeCurveSegment(SurfaceSegment connectionSegment)
  {
    super(connectionSegment);
    m_segment = connectionSegment;
  }

  public CompositeCurveSegment(SurfaceArc entryTurn, SurfaceSegment connectionSegment)
  {
    // The arc is turned into a segment with getSegment(0.0) in separate calls for the base and for
    // the field.
    super(entryTurn.getSegment(0.0), connectionSegment);
    m_entryTurn = entryTurn.getSegment(0.0);
    m_segment = connectionSegment;
  }

  public CompositeCurveSegment(SurfaceSegment connectionSegment, SurfaceArc exitTurn)
  {
    super(connectionSegment, exitTurn.getSegment(0.0));
    m_segment = connectionSegment;
    m_exitTurn = exitTurn.getSegment(0.0);
  }

  public CompositeCurveSegment(SurfaceArc entryTurn, SurfaceSegment connectionSegment, SurfaceArc exitTurn)
  {
    super(entryTurn.getSegment(0.0), connectionSegment, exitTurn.getSegment(0.0));
    m_entryTurn = entryTurn.getSegment(0.0);
    m_segment = connectionSegment;
    m_exitTurn = exitTurn.getSegment(0.0);
  }

  private CompositeCurveSegment(@Nonnull CompositeCurveSegment copyFrom, @Nonnull CopyContext copyContext)
  {
    super(copyFrom, copyContext);
    // Each piece goes through the copy context, so a deep copy can refer to its own copies of the
    // turns and the connection segment.
    m_entryTurn = copyContext.updateReference(copyFrom.m_entryTurn);
    m_exitTurn = copyContext.updateReference(copyFrom.m_exitTurn);
    m_segment = copyContext.updateReference(copyFrom.m_segment);
  }

  @Override
  public Object clone(CopyContext copyContext)
  {
    return new CompositeCurveSegment(this, copyContext);
  }

  @Override
  protected final boolean checkForSameDefinition(CompositeSurfaceSegment other)
  {
    // Only another CompositeCurveSegment can match, and only if its entry turn, exit turn and
    // connection segment all match.
    CompositeCurveSegment compositeSurface = (other instanceof CompositeCurveSegment) ? (CompositeCurveSegment)other : null;
    return compositeSurface != null &&
      areSameDefinition(m_entryTurn, compositeSurface.m_entryTurn) &&
      areSameDefinition(m_exitTurn, compositeSurface.m_exitTurn) &&
      areSameDefinition(m_segment, compositeSurface.m_segment);
  }

  @Override
  protected int computeCurrentDefinitionHashCode()
  {
    return HashCode.combine(
      126041509,
      super.computeCurrentDefinitionHashCode(),
      DefinitionalObject.getDefinitionHashCode(m_entryTurn),
      DefinitionalObject.getDefinitionHashCode(m_exitTurn),
      DefinitionalObject.getDefinitionHashCode(m_segment));
  }

  @Override
  public void enumerateDependencies(DependencyEnumerator sink)
  {
    super.enumerateDependencies(sink);
    sink.enumerate(m_entryTurn);
    sink.enumerate(m_exitTurn);
    sink.enumerate(m_segment);
  }

  public final SurfaceSegment getEntryTurnSegment()
  {
    return m_entryTurn;
  }

  public final SurfaceSegment getExitTurnSegment()
  {
    return m_exitTurn;
  }

  public final SurfaceSegment getConnectionSegment()
  {
    return m_segment;
  }

  @Override
  public double getInitialHeading()
  {
    // For example, a segment built from a connection and an exit turn has no entry turn, so its
    // initial heading is the connection segment's and its final heading is the exit turn's.
    if (m_entryTurn != null)
      return m_entryTurn.getInitialHeading();

    return m_segment.getInitialHeading();
  }

  @Override
  public double getFinalHeading()
  {
    if (m_exitTurn != null)
      return m_exitTurn.getFinalHeading();

    return m_segment.getFinalHeading();
  }

  @Override
  @Nonnull
  public Cartographic getInitialSurfacePoint()
  {
    if (m_entryTurn != null)
      return m_entryTurn.getInitialSurfacePoint();

    return m_segment.getInitialSurfacePoint();
  }

  @Override
  @Nonnull
  public Cartographic getFinalSurfacePoint()
  {
    if (m_exitTurn != null)
      return m_exitTurn.getFinalSurfacePoint();

    return m_segment.getFinalSurfacePoint();
  }

  /**
   * Null when the segment was built without an entry turn; m_exitTurn is likewise null without an
   * exit turn.
   */
  private SurfaceSegment m_entryTurn;
  private SurfaceSegment m_exitTurn;
  private SurfaceSegment m_segment;
}
