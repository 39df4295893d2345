/*
 * Joins a procedure that exits on an arc to a waypoint procedure, through a ConnectionStrategy. At
 * construction, a transition curve from RouteConnectionUtilities is requested only when the next
 * procedure turns after or is inscribed at its waypoint. In any other case, or when no curve is
 * returned, the connection joins the two anchor points. configure sets up the exit and then the
 * entry, refits the points to a new curve where allowed, checks the entry with one retry, and
 * checks the exit last.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.InscribedTurnProcedure;
import agi.foundation.routedesign.TurnAfterWaypointProcedure;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConnectionStrategy;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnection;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;

import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class ArcToWaypointConnection extends SurfaceProcedureConnection
{
  private IExitArcSurfaceProcedure m_previous;
  private IWaypointProcedure m_next;
  private SurfaceConfigurationResult m_entryResult;
  private SurfaceConfigurationResult m_exitResult;

  public ArcToWaypointConnection(IExitArcSurfaceProcedure previous, IWaypointProcedure next, ConnectionStrategy connection)
  {
    m_previous = previous;
    m_next = next;

    setConnection(connection);

    Cartographic previousPoint = previous.getAnchorPoint();
    Cartographic nextPoint = next.getAnchorPoint();

    if ((next instanceof TurnAfterWaypointProcedure) || (next instanceof InscribedTurnProcedure))
    {
      EllipsoidSurfaceCurve transitionCurve = RouteConnectionUtilities.setupArcToWaypoint(getConnection(), previous, next);
      if (transitionCurve == null)
        getConnection().setPoints(previousPoint, nextPoint);

      else
        getConnection().setSurfaceCurve(transitionCurve);
    }

    else
      getConnection().setPoints(previousPoint, nextPoint);
  }

  @Override
  public void configure(List<ConfigurableConnection> connections, int index)
  {
    // Both results are overwritten by the checks below; these calls matter for what they configure
    // on the procedures.
    m_exitResult = m_previous.configureExit(connections, index);
    m_entryResult = m_next.configureEntry(connections, index);

    // A configurable inscribed turn keeps the points its own entry configuration set, so the
    // transition curve is not recomputed for it.
    if (!(m_next instanceof InscribedTurnProcedure.ConfigurableInscribedTurnProcedure))
    {
      EllipsoidSurfaceCurve transitionCurve = RouteConnectionUtilities.setupArcToWaypoint(getConnection(), m_previous, m_next);

      if (transitionCurve != null)
        connections.get(index).setPoints(transitionCurve.getInitialPoint(), transitionCurve.getFinalPoint());
    }

    // If the entry is not configured correctly, configure it once more and check it again.
    m_entryResult = RouteConnectionUtilities.checkEntryToNextConfiguration(this, m_next.getSurfaceSegment());

    // Only one retry is made; if the second check still fails, its result is kept and reported.
    if (m_entryResult.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY)
    {
      m_entryResult = m_next.configureEntry(connections, index);
      m_entryResult = RouteConnectionUtilities.checkEntryToNextConfiguration(this, m_next.getSurfaceSegment());
    }

    // The exit is checked last, after any entry retry has run.
    m_exitResult = RouteConnectionUtilities.checkExitFromPreviousConfiguration(this, m_previous.getSurfaceSegment());
  }

  @Override
  public SurfaceConfigurationResult getEntryToNextConfiguration()
  {
    return m_entryResult;
  }

  @Override
  public SurfaceConfigurationResult getExitFromPreviousConfiguration()
  {
    return m_exitResult;
  }

  @Override
  @Nonnull
  public SurfaceProcedureConnectionDependency getDependency()
  {
    return RouteConnectionUtilities.getDependency(m_previous, m_next);
  }
}
