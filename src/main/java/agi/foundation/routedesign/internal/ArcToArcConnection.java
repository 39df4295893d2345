/*
 * Joins a procedure that exits on an arc to one that enters on an arc, through a
 * ConnectionStrategy. The constructor and configure both ask RouteConnectionUtilities for a
 * transition curve and place the connection's end points on it. configure also lets the previous
 * procedure set up its exit and the next its entry, then checks both against their surface
 * segments. The stored results and the dependency order are reported to the route.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConnectionStrategy;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnection;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;

import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public class ArcToArcConnection extends SurfaceProcedureConnection
{
  @Nonnull
  private IExitArcSurfaceProcedure m_previous;
  @Nonnull
  private IEntryArcSurfaceProcedure m_next;
  private SurfaceConfigurationResult m_entryResult;
  private SurfaceConfigurationResult m_exitResult;

  public ArcToArcConnection(@Nonnull IExitArcSurfaceProcedure previous, @Nonnull IEntryArcSurfaceProcedure next, ConnectionStrategy connection)
  {
    m_previous = previous;
    m_next = next;

    setConnection(connection);

    EllipsoidSurfaceCurve transitionCurve = RouteConnectionUtilities.setupArcToArcConnection(connection, previous, next);

    // Without a transition curve, the connection runs straight from the previous anchor point to
    // the next.
    if (transitionCurve != null)
      getConnection().setPoints(transitionCurve.getInitialPoint(), transitionCurve.getFinalPoint());

    else
      getConnection().setPoints(previous.getAnchorPoint(), next.getAnchorPoint());
  }

  @Override
  public void configure(List<ConfigurableConnection> connections, int index)
  {
    // The exit is configured before the entry. Both results are later replaced by the checks
    // below.
    m_exitResult = m_previous.configureExit(connections, index);
    m_entryResult = m_next.configureEntry(connections, index);

    EllipsoidSurfaceCurve transitionCurve = RouteConnectionUtilities.setupArcToArcConnection(getConnection(), m_previous, m_next);

    // The points are set on the list entry at index, not through getConnection; with no curve, the
    // points are left as they were.
    if (transitionCurve != null)
      connections.get(index).setPoints(transitionCurve.getInitialPoint(), transitionCurve.getFinalPoint());

    m_exitResult = RouteConnectionUtilities.checkExitFromPreviousConfiguration(this, m_previous.getSurfaceSegment());
    m_entryResult = RouteConnectionUtilities.checkEntryToNextConfiguration(this, m_next.getSurfaceSegment());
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
