package agi.foundation.routedesign.internal;

import agi.foundation.Trig;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.routedesign.ClosedTurnDirection;
import agi.foundation.routedesign.advanced.SurfaceArc;

import javax.annotation.Nonnull;

/**
 Provides a subset of procedures used to construct arcs or points for the implementation of traversers in other packages.
*/
@Deprecated
@Internal
public final class TurnProcedureUtilities
{
    // Prevent creation.
    private TurnProcedureUtilities() { }

    ///////////////////////////////////////////////////////////////////////////
    // Determine bound arc tangent to this surface at the initial position and heading
    // <param name="surfaceShape">Ellipsoid to be travelled along.</param>
    // <param name="initialPosition">Start position for the turn.</param>
    // <param name="radius">Turn radius.</param>
    // <param name="heading">Heading of the turn at the starting position.</param>
    // <param name="turnDirection">Whether to turn left or right.</param>
    // <returns>Arc tangent to location with this heading and specified turn direction.</returns>
    // <remarks>For internal use only. Few people will need to do this for themselves.</remarks>
    @Nonnull
    @Deprecated 
    @Internal  
    public static SurfaceArc setupTurn(Ellipsoid surfaceShape, 
                                       @Nonnull Cartographic initialPosition,
                                       double radius,
                                       double heading,
                                       @Nonnull ClosedTurnDirection turnDirection)
    {
        return new SurfaceArc(surfaceShape, initialPosition, heading, radius, turnDirection);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Shoot using rhumb-R rays to initial inbound and outbound bearings forcing a short arc.
    // <param name="surfaceShape">Base ellipsoid used for repsition calculation.</param>
    // <param name="initialPosition">Start position for turn. (E.g. start position inbound to the WPT represented by the turn.)</param>
    // <param name="turnPosition">turn position. (E.g. WPT to be turned at.)</param>
    // <param name="finalPosition">Destination position (outbound.)</param>
    // <param name="radius">Turn radius.</param>
    // <returns>SurfaceArc that have a sensor to follow, tangent vector sensor and terminal position at the traverser.</returns>
    @Nonnull
    public static SurfaceArc setupTurnShort(Ellipsoid surfaceShape,
                                                       @Nonnull Cartographic initialPosition,
                                                       @Nonnull Cartographic turnPosition,
                                                       @Nonnull Cartographic finalPosition,
                                                       double radius)
    {
        // Both headings are rhumb-line bearings, in and out of the turn position.
        double inboundHeading = new EllipsoidRhumbLine(surfaceShape, initialPosition, turnPosition).getHeading();
        double outboundHeading = new EllipsoidRhumbLine(surfaceShape, turnPosition, finalPosition).getHeading();
        return setupTurnShort(surfaceShape, inboundHeading, turnPosition, radius, outboundHeading);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Shoot using rhumb-R rays to initial inbound and outbound bearings forcing a short arc.
    // <param name="surfaceShape">Base ellipsoid used for reposition calculation.</param>
    // <param name="inboundHeading">Start heading for turn. (E.g. heading inbound to the WPT represented by the turn.)</param>
    // <param name="turnPosition">turn position. (E.g. WPT to be turned at.)</param>
    // <param name="radius">Turn radius.</param>
    // <param name="outboundHeading">Terminal heading for turn. (E.g. heading outbound from the WPT represented by the turn.)</param>
    // <returns>Turn Arc that have a sensor to follow, tangent vector sensor and terminal position at the traverser.</returns>
    @Nonnull
    public static SurfaceArc setupTurnShort(Ellipsoid surfaceShape,
                                                       double inboundHeading,
                                                       @Nonnull Cartographic turnPosition,
                                                       double radius,
                                                       double outboundHeading)
    {
        // The sign of the small span gives the turn sense, with positive meaning a right turn.
        double priorSpan = Trig.getSmallSpan(inboundHeading, outboundHeading);
        double subtent;
        if (priorSpan > 0)
        {
            // Subtent is half the supplement of the heading change; for a 90 degree right turn it
            // is pi/4.
            subtent = (Math.PI - priorSpan) / 2.0;
            // Nearly no turn: start the arc at the turn position.
            if (subtent < 1.0539284253265964e-08) { return new SurfaceArc(surfaceShape, turnPosition, inboundHeading, radius, ClosedTurnDirection.RIGHT); }
        }
        
        else
        {
            subtent = (-Math.PI - priorSpan) / 2.0;
            if (subtent > -1.0539284253265964e-08) { return new SurfaceArc(surfaceShape, turnPosition, inboundHeading, radius, ClosedTurnDirection.LEFT); }
        }
        
        // This is the distance from the turn position to the arc center, which becomes large as
        // subtent shrinks.
        double chord = Math.abs(radius / Math.sin(subtent));
            
        // The center lies along this bearing back from the turn position, which is why pi is added
        // when shooting to it.
        double chordHeading = inboundHeading - subtent;
        Cartographic chordDest = new EllipsoidRhumbLine(surfaceShape, turnPosition, chordHeading + Math.PI, chord).getFinalPoint();

        // This uses the same sign rule as priorSpan, so the direction agrees with the subtent
        // branch above.
        ClosedTurnDirection turnDirection = (Trig.getSmallSpan(inboundHeading, outboundHeading) > 0) ? ClosedTurnDirection.RIGHT
                                                                                                     : ClosedTurnDirection.LEFT;
        SurfaceArc surfaceArc = new SurfaceArc(surfaceShape, chordDest, radius, turnDirection);
                
        // Equal start and stop parameters make the arc's span begin and end at the chord bearing.
        surfaceArc.setStartParameter(chordHeading);
        surfaceArc.setStopParameter(chordHeading);
        
        return surfaceArc;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Determine two bound arcs tangent to this surface at the initial position and heading
    // <param name="surfaceShape">Ellipsoid to be travelled along.</param>
    // <param name="initialPosition">Start position for the turn.</param>
    // <param name="radius">Turn radius.</param>
    // <param name="heading">Heading of the turn at the starting position.</param>
    // <returns>Two arcs each tangent to location with the specified heading and one turning in each direction (left and right).</returns>
    // <remarks>For internal use only.  Few people will need to do this for themselves.</remarks>
    @Nonnull
    @Deprecated
    @Internal
    public static SurfaceArc[] setupTurns(Ellipsoid surfaceShape, 
                                          @Nonnull Cartographic initialPosition, 
                                          double radius, 
                                          double heading)
    {
        // arc[0] = right, arc[1] = left.
        SurfaceArc[] arc = new SurfaceArc[2];

        // Index 0 is always the right turn and index 1 the left.
        arc[0] = new SurfaceArc(surfaceShape, initialPosition, heading, radius, ClosedTurnDirection.RIGHT);
        arc[1] = new SurfaceArc(surfaceShape, initialPosition, heading, radius, ClosedTurnDirection.LEFT);

        return arc;
    }
}
