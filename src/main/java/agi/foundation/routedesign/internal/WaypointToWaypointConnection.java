/*
 * Joins a procedure that ends at a waypoint to one that begins at a waypoint. The constructor
 * seeds the connection as a line between the two anchor points, and configure then has each
 * procedure configure its exit or entry, checks each side, and stores the results for the two
 * getters. Which side is configured first depends on which procedure, if either, is a configurable
 * inscribed turn. The dependency on neighbouring connections comes from RouteConnectionUtilities
 * for the same pair of procedures.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.InscribedTurnProcedure;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConnectionStrategy;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnection;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Implements {@link SurfaceProcedureConnection} for when the previous procedure
 * ends at a waypoint and the next procedure begins at a waypoint.
 * 
 */
@Internal
@Deprecated
public class WaypointToWaypointConnection extends SurfaceProcedureConnection
{
    private IWaypointProcedure m_previous;
    private IWaypointProcedure m_next;
    /**
     * Both results stay null until configure runs, so the getters return null before the first
     * configure call.
     */
    private SurfaceConfigurationResult m_entryResult;
    private SurfaceConfigurationResult m_exitResult;

    public WaypointToWaypointConnection(IWaypointProcedure previous, IWaypointProcedure next, ConnectionStrategy connectionStrategy)
    {
        m_previous = previous;
        m_next = next;

        // By default set the connection to a line between the anchor points
        // of the two procedures, since they are not yet configured.
        setConnection(connectionStrategy);
        this.getConnection().setPoints(previous.getAnchorPoint(), next.getAnchorPoint());
    }

    /**
     * Configures the connection and calls for neighboring connections to
     * configure themselves as well if needed.
     */
    @Override
    public void configure(List<ConfigurableConnection> connections, int index)
    {
        // A configurable inscribed turn before this connection pins the start to its anchor point,
        // and the next procedure's entry is configured before the previous one's exit.
        if (m_previous instanceof InscribedTurnProcedure.ConfigurableInscribedTurnProcedure)
        {
            connections.get(index).setStart(m_previous.getAnchorPoint());
            m_entryResult = m_next.configureEntry(connections, index);
            m_exitResult = m_previous.configureExit(connections, index);
        }
        else if (m_next instanceof InscribedTurnProcedure.ConfigurableInscribedTurnProcedure)
        {
            // The mirror case pins the stop to the next anchor and configures the previous exit
            // first; when both procedures are inscribed turns, only this branch's sibling above
            // runs.
            connections.get(index).setStop(m_next.getAnchorPoint());
            m_exitResult = m_previous.configureExit(connections, index);
            m_entryResult = m_next.configureEntry(connections, index);
        }
        else
        {
            m_exitResult = m_previous.configureExit(connections, index);
            m_entryResult = m_next.configureEntry(connections, index);

            // Only for plain waypoints is the connection rebuilt from a curve derived from the
            // configured procedures; a null curve leaves the points the procedures set.
            EllipsoidSurfaceCurve curve = RouteConnectionUtilities.setupWaypointToWaypoint(this.getConnection(), m_previous, m_next);
            if (curve != null)
            {
                connections.get(index).setPoints(curve.getInitialPoint(), curve.getFinalPoint());
            }
        }

        // Each side is checked, and on failure configured again and checked once more; a second
        // failure stays in the result, since there is no further retry.
        m_exitResult = RouteConnectionUtilities.checkExitFromPreviousConfiguration(this, m_previous.getSurfaceSegment());
        if (m_exitResult.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY)
        {
            m_exitResult = m_previous.configureExit(connections, index);
            m_exitResult = RouteConnectionUtilities.checkExitFromPreviousConfiguration(this, m_previous.getSurfaceSegment());
        }

        // The entry side is checked only after the exit side has settled.
        m_entryResult = RouteConnectionUtilities.checkEntryToNextConfiguration(this, m_next.getSurfaceSegment());
        if (m_entryResult.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY)
        {
            m_entryResult = m_next.configureEntry(connections, index);
            m_entryResult = RouteConnectionUtilities.checkEntryToNextConfiguration(this, m_next.getSurfaceSegment());
        }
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

    /**
     * Provides the adjacent connections that must be configured before
     * this connection may be configured.
     */
    @Override
    @Nonnull
    public SurfaceProcedureConnectionDependency getDependency()
    {
        return RouteConnectionUtilities.getDependency(m_previous, m_next);
    }
}
