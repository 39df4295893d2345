package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;

import javax.annotation.Nonnull;

/** Represents a request for a turn at a waypoint. */
@Internal
@Deprecated
public class WaypointTurn
{
    /**
     * The radius is stored as given; no sign or range check is made here.
     */
    public WaypointTurn(@Nonnull Cartographic position, @Nonnull WaypointTurnKind kindOfTurn, double turningRadius)
    {
        this.m_position = position;
        this.m_kind = kindOfTurn;
        this.m_turningRadius = turningRadius;
    }

    /** The position of the turn. */
    @Nonnull
    public final Cartographic getPosition()
    {
        return this.m_position;
    }

    /** The type of turn requested. */
    @Nonnull
    public final WaypointTurnKind getKindOfTurn()
    {
        return this.m_kind;
    }

    /** The requested route turning radius. */
    public final double getTurningRadius()
    {
        return this.m_turningRadius;
    }

    // The position of the requested turn.
    @Nonnull
    private Cartographic m_position = new Cartographic();

    // The type of the requested turn.
    @Nonnull
    private WaypointTurnKind m_kind = WaypointTurnKind.getDefault();

    /**
     * Used as given, including zero or negative values.
     */
    private double m_turningRadius;
}
