package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.InscribedTurnProcedure;
import agi.foundation.routedesign.TurnBeforeWaypointProcedure;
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
 * ends at a waypoint and the next procedure is an arc.
 * 
 */
@Internal
@Deprecated
public class WaypointToArcConnection extends SurfaceProcedureConnection
{
    private IWaypointProcedure m_previous;
    private IEntryArcSurfaceProcedure m_next;
    private SurfaceConfigurationResult m_entryResult;
    private SurfaceConfigurationResult m_exitResult;

    public WaypointToArcConnection(IWaypointProcedure previous, IEntryArcSurfaceProcedure next, ConnectionStrategy connectionStrategy)
    {
        m_previous = previous;
        m_next = next;

        final Cartographic prevPoint = previous.getAnchorPoint();
        final Cartographic nextPoint = next.getAnchorPoint();

        // The connection must exist before either branch below calls getConnection on it.
        setConnection(connectionStrategy);

        // Only these two procedure types get a curve from the strategy up front; any other
        // previous procedure starts as a straight pair of anchor points.
        if ((previous instanceof TurnBeforeWaypointProcedure)
            || (previous instanceof InscribedTurnProcedure))
        {
            EllipsoidSurfaceCurve curve = RouteConnectionUtilities.setupWaypointToArc(connectionStrategy, previous, next);

            // Without a usable curve, fall back to a simple connection.
            if (curve == null)
            {
                this.getConnection().setPoints(prevPoint, nextPoint);
            }
            else
            {
                this.getConnection().setSurfaceCurve(curve);
            }
        }
        else
        {
            // Two points with no other surface curve given.
            this.getConnection().setPoints(prevPoint, nextPoint);
        }
    }

    /**
     * Configures the connection and calls for neighboring connections to
     * configure themselves as well if needed.
     */
    @Override
    public void configure(List<ConfigurableConnection> connections, int index)
    {
        // The arc entry is configured before the waypoint exit, so the exit sees the entry the arc
        // has already chosen.
        m_entryResult = m_next.configureEntry(connections, index);
        m_exitResult = m_previous.configureExit(connections, index);

        // A configurable inscribed turn sets its own exit points, so the curve is not rebuilt over
        // them here.
        if (!(m_previous instanceof InscribedTurnProcedure.ConfigurableInscribedTurnProcedure))
        {
            EllipsoidSurfaceCurve curve = RouteConnectionUtilities.setupWaypointToArc(this.getConnection(), m_previous, m_next);

            if (curve != null)
            {
                // Only the end points of the curve are copied onto the connection at this index; a
                // null curve leaves the points set during entry and exit configuration.
                connections.get(index).setPoints(curve.getInitialPoint(), curve.getFinalPoint());
            }
        }

        // This replaces the result returned by configureExit with a check of the connection
        // against the previous segment as it now stands.
        m_exitResult = RouteConnectionUtilities.checkExitFromPreviousConfiguration(this, m_previous.getSurfaceSegment());

        // On failure the waypoint exit is configured again and checked once more; there is no
        // further retry, so a second failure stays in the result.
        if (m_exitResult.getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY)
        {
            m_exitResult = m_previous.configureExit(connections, index);
            m_exitResult = RouteConnectionUtilities.checkExitFromPreviousConfiguration(this, m_previous.getSurfaceSegment());
        }

        // The entry result is always taken from a fresh check after all reconfiguration, not from
        // configureEntry.
        m_entryResult = RouteConnectionUtilities.checkEntryToNextConfiguration(this, m_next.getSurfaceSegment());
    }

    @Override
    public SurfaceConfigurationResult getEntryToNextConfiguration()
    {
        // Null until configure has run.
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
        // Which neighbors must be configured first depends only on the two procedures.
        return RouteConnectionUtilities.getDependency(m_previous, m_next);
    }

}
