package agi.foundation.routedesign.internal;

import agi.foundation.Motion1;
import agi.foundation.Trig;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.routedesign.ClosedTurnDirection;
import agi.foundation.routedesign.ProfileDynamics;
import agi.foundation.routedesign.ProfileSpeed;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConnectionStrategy;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.IConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.KindOfTangent;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.SpeedConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.SurfaceArc;
import agi.foundation.routedesign.advanced.SurfaceConfigurationResult;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.advanced.SurfaceProcedureConnectionDependency;
import agi.foundation.routedesign.advanced.SurfaceSegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Independent or internal code use only.  This class is not for use by customers and may change without notice.
 */
@Deprecated
@Internal
public final class RouteConnectionUtilities {
    /**
     * The class is only a holder for static methods and is never instantiated.
     */
    private RouteConnectionUtilities() {}

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a {@link SurfaceArc} to a different
     * {@link SurfaceArc}.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param exitArcProcedure The configurable procedure from which motion will exit an {@link SurfaceArc}.
     * @param entryArcProcedure The configurable procedure into which motion will enter an {@link SurfaceArc}.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two procedures, or
     * {@code null} if the two procedures cannot be connected with the strategy provided.
     * In an extremely rare case when the two arcs' centers are coincident, it is possible that they could be connected;
     * this function will not return a valid connection surface curve however.
     */
    @Nullable
    public static EllipsoidSurfaceCurve setupArcToArcConnection(@Nonnull ConnectionStrategy connectionStrategy, @Nonnull IExitArcSurfaceProcedure exitArcProcedure, @Nonnull IEntryArcSurfaceProcedure entryArcProcedure) {
        // The holders are single-element arrays used as out-parameters. The private overload
        // writes the chosen arcs into them.
        SurfaceArc[] possibleExitArcs = exitArcProcedure.getPossibleExitArcs();
        SurfaceArc[] possibleEntryArcs = entryArcProcedure.getPossibleEntryArcs();

        SurfaceArc[] exitArcHolder = new SurfaceArc[] { null };
        SurfaceArc[] entryArcHolder = new SurfaceArc[] { null };

        // This delegates to the overload that searches every exit and entry arc pair for the
        // shortest connection.
        EllipsoidSurfaceCurve connection =
                setupArcToArcConnection(connectionStrategy, possibleExitArcs, possibleEntryArcs, exitArcHolder,
                                        entryArcHolder);
        SurfaceArc entryArc = entryArcHolder[0];
        SurfaceArc exitArc = exitArcHolder[0];

        // On failure, neither procedure's arc is updated, so both keep whatever arcs they held
        // before.
        if (connection == null) {
            return null;
        }

        // Both arcs are stored only after a connection exists, so the two procedures always
        // receive a matching pair.
        exitArcProcedure.setExitArc(exitArc);
        entryArcProcedure.setEntryArc(entryArc);

        return connection;
    }

    public static EllipsoidSurfaceCurve setupArcToWaypoint(ConnectionStrategy connectionStrategy,
                                                           IExitArcSurfaceProcedure exitArcProcedure,
                                                           IWaypointProcedure waypointProcedure) {
        SurfaceArc[] possibleExitArcs = exitArcProcedure.getPossibleExitArcs();
        SurfaceArc[] exitArcHolder = new SurfaceArc[] { null };
        EllipsoidSurfaceCurve connection = setupArcToWaypoint(connectionStrategy,
                                                              possibleExitArcs,
                                                              waypointProcedure,
                                                              exitArcHolder);
        SurfaceArc exitArc = exitArcHolder[0];
        // The exit arc is stored even when no connection was found. In that case the holder holds
        // null, or whatever the nested call left in it.
        exitArcProcedure.setExitArc(exitArc);
        return connection;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a {@link SurfaceWaypoint} to another {@link SurfaceWaypoint}.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param previousWaypointProcedure The configurable procedure of the waypoint from which motion will exit.
     * @param nextWaypointProcedure The configurable procedure of the waypoint into which motion will enter.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two procedures.
     */
    public static EllipsoidSurfaceCurve setupWaypointToWaypoint(ConnectionStrategy connectionStrategy, IWaypointProcedure previousWaypointProcedure,
                                                                IWaypointProcedure nextWaypointProcedure) {
        EllipsoidSurfaceCurve connection;
        SurfaceArc[] exitArcs = previousWaypointProcedure.getPossibleArcs();
        SurfaceArc[] entryArcs = nextWaypointProcedure.getPossibleArcs();

        // Waypoints that offer possible arcs are turn locations, which are joined through an arc.
        // A waypoint with no arcs is joined at its anchor point.
        if (exitArcs.length > 0 && entryArcs.length > 0) {
            // Both locations are turn locations
            SurfaceArc[] exitArcHolder = new SurfaceArc[] { null };
            SurfaceArc[] entryArcHolder = new SurfaceArc[] { null };

            connection = setupArcToArcConnection(connectionStrategy, exitArcs, entryArcs, exitArcHolder,
                                                 entryArcHolder);
            SurfaceArc entryArc = entryArcHolder[0];
            SurfaceArc exitArc = exitArcHolder[0];
            // These turn arcs are set without a null check on the connection. When no arc pair
            // connects, both are set to null.
            previousWaypointProcedure.setTurnArc(exitArc);
            nextWaypointProcedure.setTurnArc(entryArc);
        }
        else if (exitArcs.length > 0) {
            // The previous location is a turn location, the next location isn't
            SurfaceArc[] exitArcHolder = new SurfaceArc[] { null };
            connection = setupArcToWaypointConnection(connectionStrategy, exitArcs, nextWaypointProcedure.getAnchorPoint(),
                                                      exitArcHolder);
            SurfaceArc exitArc = exitArcHolder[0];
            previousWaypointProcedure.setTurnArc(exitArc);
        }
        else if (entryArcs.length > 0) {
            // The previous location isn't a turn location, the next location is
            SurfaceArc[] exitArcHolder = new SurfaceArc[] { null };
            connection = setupWaypointToArcConnection(connectionStrategy, previousWaypointProcedure.getAnchorPoint(),
                                                      entryArcs, exitArcHolder);
            SurfaceArc exitArc = exitArcHolder[0];
            nextWaypointProcedure.setTurnArc(exitArc);
        }
        else {
            // Neither location is a turn location.
            connection = connectionStrategy.getSurfaceCurve(connectionStrategy.getSurfaceShape(),
                                                            previousWaypointProcedure.getAnchorPoint(),
                                                            nextWaypointProcedure.getAnchorPoint());
        }

        return connection;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a {@link SurfaceArc} to a {@link SurfaceWaypoint}.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param exitArcs The list of possible arcs from which motion may exit.
     * @param nextWaypointProcedure The configurable procedure of the waypoint into which motion will enter.
     * @param exitArcHolder Receives the exit arc that serves as the best connection.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two procedures.
     */
    private static EllipsoidSurfaceCurve setupArcToWaypoint(ConnectionStrategy connectionStrategy,
                                                            SurfaceArc[] exitArcs,
                                                            IWaypointProcedure nextWaypointProcedure,
                                                            @Nonnull SurfaceArc[] exitArcHolder) {
        SurfaceArc[] entryArcs = nextWaypointProcedure.getPossibleArcs();

        if (entryArcs.length > 0) {
            // The next location is a turn location
            SurfaceArc[] entryArcHolder = new SurfaceArc[] { null };
            EllipsoidSurfaceCurve connection = setupArcToArcConnection(connectionStrategy, exitArcs, entryArcs,
                                                                       exitArcHolder, entryArcHolder);
            SurfaceArc entryArc = entryArcHolder[0];
            if (connection == null) {
                return null;
            }
            // An existing turn arc on the next waypoint is not replaced. The entry arc found here
            // is used only to fill an unset one.
            if (nextWaypointProcedure.getTurnArc() == null) {
                nextWaypointProcedure.setTurnArc(entryArc);
            }
            return connection;
        }

        // The next location isn't a turn location
        EllipsoidSurfaceCurve connection =
                setupArcToWaypointConnection(connectionStrategy, exitArcs, nextWaypointProcedure.getAnchorPoint(),
                                             exitArcHolder);

        return connection;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a {@link SurfaceWaypoint} to a {@link SurfaceArc}.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param previousWaypointProcedure The configurable procedure of the waypoint from which motion will exit.
     * @param nextArcProcedure The configurable procedure of an {@link SurfaceArc} into which motion will enter.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two procedures, or
     * {@code null} if the two procedures cannot be connected with the strategy provided.
     */
    public static EllipsoidSurfaceCurve setupWaypointToArc(ConnectionStrategy connectionStrategy, IWaypointProcedure previousWaypointProcedure,
                                                           IEntryArcSurfaceProcedure nextArcProcedure) {
        SurfaceArc[] possibleEntryArcs = nextArcProcedure.getPossibleEntryArcs();
        SurfaceArc[] entryArcHolder = new SurfaceArc[] { null };
        EllipsoidSurfaceCurve result =
                setupWaypointToArc(connectionStrategy, previousWaypointProcedure, possibleEntryArcs, entryArcHolder);
        SurfaceArc arc = entryArcHolder[0];

        // The entry arc is stored whether or not a connection was found, so a failed search leaves
        // it null.
        nextArcProcedure.setEntryArc(arc);
        return result;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a {@link SurfaceWaypoint} to a {@link SurfaceArc}.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param previousWaypointProcedure The configurable procedure of the waypoint from which motion will exit.
     * @param possibleEntryArcs A list of {@link SurfaceArc}s into which motion may enter.
     * @param entryArcHolder Receives the entry arc that serves as the best connection.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two procedures.
     */
    public static EllipsoidSurfaceCurve setupWaypointToArc(ConnectionStrategy connectionStrategy, IWaypointProcedure previousWaypointProcedure,
                                                           SurfaceArc[] possibleEntryArcs, @Nonnull SurfaceArc[] entryArcHolder) {
        SurfaceArc[] possibleExitArcs = previousWaypointProcedure.getPossibleArcs();

        if (possibleExitArcs.length > 0) {
            // The previous location is a turn location
            SurfaceArc[] exitArcHolder = new SurfaceArc[] { null };
            EllipsoidSurfaceCurve connection = setupArcToArcConnection(connectionStrategy, possibleExitArcs,
                                                                       possibleEntryArcs, exitArcHolder, entryArcHolder);
            SurfaceArc exitArc = exitArcHolder[0];
            if (connection == null) {
                return null;
            }
            // The previous waypoint's turn arc is updated only when a connection exists. The entry
            // holder was already filled by the search.
            previousWaypointProcedure.setTurnArc(exitArc);
            return connection;
        }

        // The previous location isn't a turn location
        EllipsoidSurfaceCurve connection = setupWaypointToArcConnection(connectionStrategy, previousWaypointProcedure.getAnchorPoint(),
                                                                        possibleEntryArcs, entryArcHolder);
        return connection;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a {@link SurfaceArc} to a different
     * {@link SurfaceArc}.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param possibleExitArcs The list of possible arcs from which motion may exit.
     * @param possibleEntryArcs The list of possible arcs into which motion may enter.
     * @param bestExitHolder If motion from the two given arc definitions
     * can be connected, the configured exit arc that serves as the best connection.
     * If the two definitions cannot be connected, set to {@code null}.
     * @param bestEntryHolder If motion from the two given arc definitions
     * can be connected, the configured entry arc that serves as the best connection.
     * If the two definitions cannot be connected, set to {@code null}.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two definitions, or
     * {@code null} if the two definitions cannot be connected with the strategy provided.
     * In an extremely rare case when the two arcs' centers are coincident, it is possible that they could be connected;
     * this function will not return a valid connection surface arc however.
     */
    private static EllipsoidSurfaceCurve setupArcToArcConnection(@Nonnull ConnectionStrategy connectionStrategy,
                                                                 @Nonnull SurfaceArc[] possibleExitArcs,
                                                                 @Nonnull SurfaceArc[] possibleEntryArcs,
                                                                 @Nonnull SurfaceArc[] bestExitHolder,
                                                                 @Nonnull SurfaceArc[] bestEntryHolder) {
        SurfaceArc bestExit = null;
        SurfaceArc bestEntry = null;
        // Double.MAX_VALUE works as "nothing found yet". Any pair that yields a curve replaces it,
        // and if no pair connects, both holders end up null.
        double bestDistance = Double.MAX_VALUE;
        EllipsoidSurfaceCurve bestCurve;

        for (SurfaceArc exitArc : possibleExitArcs) {
            for (SurfaceArc entryArc : possibleEntryArcs) {
                EllipsoidSurfaceCurve curve = setupArcToArcSegments(connectionStrategy, exitArc, entryArc);
                if (curve != null) {
                    double distance = curve.getSurfaceDistance();
                    // Pairs are ranked by total path length: the connecting curve plus the
                    // estimated travel on both arcs. For example, a 5 km connection with 2 km and
                    // 3 km arcs scores 10 km and beats a 4 km connection with 4 km and 3 km arcs,
                    // which scores 11 km.
                    distance = distance + exitArc.estimateSurfaceDistance() + entryArc.estimateSurfaceDistance();
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestExit = exitArc;
                        bestEntry = entryArc;
                    }
                }
            }
        }

        // Both holders are always written, even with null, so a caller can tell failure apart
        // without looking at the returned curve.
        bestExitHolder[0] = bestExit;
        bestEntryHolder[0] = bestEntry;
        if (bestExitHolder[0] != null && bestEntryHolder[0] != null) {
            // The search loop called setupArcToArcSegments for every pair, and each call rewrites
            // the arcs' stop and start parameters. The winning pair is therefore configured again
            // here so that its parameters and the returned curve match the chosen pair, not the
            // pair tried last.
            bestCurve = setupArcToArcSegments(connectionStrategy, bestExitHolder[0], bestEntryHolder[0]);
        }
        else {
            bestCurve = null;
        }

        return bestCurve;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects an {@link SurfaceArc} to a turn location.
     * The turn arc set for the turn location should be updated to reflect the chosen arc definition.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param possibleExitArcs The list of possible arcs from which motion may exit.
     * @param turnLocation The {@link Cartographic surface location} into which motion will enter to make a turn.
     * @param bestExitHolder If motion from the definition as anchored to a turn location
     * can be connected, the configured exit arc that serves as the best connection
     * If the passed in definition cannot be connected, set to {@code null}.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two definitions, or
     * {@code null} if the two definitions cannot be connected with the strategy provided.
     * In an extremely rare case when the two arcs' centers are coincident, it is possible that they could be connected;
     * this function will not return a valid connection surface arc however.
     */
    private static EllipsoidSurfaceCurve setupArcToWaypointConnection(ConnectionStrategy connectionStrategy, SurfaceArc[] possibleExitArcs,
                                                                      @Nonnull Cartographic turnLocation,
                                                                      @Nonnull SurfaceArc[] bestExitHolder) {
        SurfaceArc bestExit = null;
        EllipsoidSurfaceCurve bestCurve = null;
        double bestDistance = Double.MAX_VALUE;

        for (SurfaceArc exitArc : possibleExitArcs) {
            // The outgoing tangent is requested because motion leaves the arc toward the fixed
            // turn location.
            EllipsoidSurfaceCurve curve =
                    exitArc.targetPoint(connectionStrategy, turnLocation, KindOfTangent.OUTGOING_TANGENT);

            if (curve != null) {
                double distance = curve.getSurfaceDistance();
                // Only the exit arc's estimated length is added, because the waypoint end has no
                // arc to travel.
                distance += exitArc.estimateSurfaceDistance();

                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestCurve = curve;
                    bestExit = exitArc;
                }
            }
        }

        bestExitHolder[0] = bestExit;

        if (bestExitHolder[0] == null) {
            return null;
        }

        // Re-target the best arc unless it was the last one targeted.
        if ((bestDistance != Double.MAX_VALUE) &&
            (!bestExitHolder[0].isSameDefinition(possibleExitArcs[possibleExitArcs.length - 1]))) {
            bestCurve = bestExitHolder[0].targetPoint(connectionStrategy, turnLocation,
                                                      KindOfTangent.OUTGOING_TANGENT);
        }
        return bestCurve;
    }

    /**
     * Configures an {@link EllipsoidSurfaceCurve} that connects a turn location
     * to an {@link SurfaceArc}.
     * The turn arc set for the turn location should be updated to reflect the chosen arc definition.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection to be configured.
     * @param turnLocation The {@link Cartographic surface location} from which motion may exit.
     * @param possibleEntryArcs The list of possible arcs into which motion may enter.
     * @param bestArcForTurnLocationHolder If motion from the definition as anchored to a turn location
     * can be connected, the configured entry arc that serves as the best connection.
     * If the passed in definition cannot be connected, set to {@code null}.
     * @return The {@link EllipsoidSurfaceCurve} that serves as the best connection between the two definitions, or
     * {@code null} if the two definitions cannot be connected with the strategy provided.
     * In an extremely rare case when the two arcs' centers are coincident, it is possible that they could be connected;
     * this function will not return a valid connection surface arc however.
     */
    private static EllipsoidSurfaceCurve setupWaypointToArcConnection(ConnectionStrategy connectionStrategy,
                                                                      @Nonnull Cartographic turnLocation,
                                                                      SurfaceArc[] possibleEntryArcs,
                                                                      @Nonnull SurfaceArc[] bestArcForTurnLocationHolder) {
        SurfaceArc bestArcForTurnLocation = null;
        EllipsoidSurfaceCurve bestCurve = null;

        double bestDistance = Double.MAX_VALUE;
        for (SurfaceArc entryArc : possibleEntryArcs) {
            // The incoming tangent is requested because motion arrives at the arc from the fixed
            // location.
            EllipsoidSurfaceCurve curve =
                    entryArc.targetPoint(connectionStrategy, turnLocation, KindOfTangent.INCOMING_TANGENT);

            if (curve != null) {
                double distance = curve.getSurfaceDistance();
                // Candidates are ranked by the connecting curve plus the entry arc's estimated
                // length. The lowest total wins, and ties keep the earlier arc.
                distance += entryArc.estimateSurfaceDistance();
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestCurve = curve;
                    bestArcForTurnLocation = entryArc;
                }
            }
        }

        bestArcForTurnLocationHolder[0] = bestArcForTurnLocation;

        if (bestArcForTurnLocationHolder[0] == null) {
            return null;
        }

        // Re-target the best arc unless it was the last one targeted.
        if ((bestDistance != Double.MAX_VALUE) &&
            (!bestArcForTurnLocationHolder[0].isSameDefinition(possibleEntryArcs[possibleEntryArcs.length - 1]))) {
            bestCurve = bestArcForTurnLocationHolder[0].targetPoint(connectionStrategy, turnLocation,
                                                                    KindOfTangent.INCOMING_TANGENT);
        }

        return bestCurve;
    }

    /**
     * Constructs a {@link EllipsoidSurfaceCurve} that connects an exit segment to an entry segment.
     *
     * @param connectionStrategy The strategy used to create the surface curve connection.
     * @param surfaceArcToExit                The definition of an {@link SurfaceArc} from which motion will exit
     * @param surfaceArcToEnter                The definition of an {@link SurfaceArc} into which motion will enter
     * @return A surface arc that starts on the first surface arc and connects to the second surface arc,
     * or {@code null} if the two surface arcs cannot be connected.
     */
    @Nullable
    public static EllipsoidSurfaceCurve setupArcToArcSegments(@Nonnull ConnectionStrategy connectionStrategy,
                                                              @Nonnull SurfaceArc surfaceArcToExit,
                                                              @Nonnull SurfaceArc surfaceArcToEnter) {
        // Half angle between the exit and enter "parallel" curves.
        double extraAngle = 0.0;

        // The center curve is built on the exit arc's surface shape, and both arcs are assumed to
        // share it.
        EllipsoidSurfaceCurve centerCurve =
                connectionStrategy.getSurfaceCurve(surfaceArcToExit.getSurfaceShape(),
                                                   surfaceArcToExit.getCenter(), surfaceArcToEnter.getCenter());
        // The center-to-center heading is the reference direction for the initial guesses and for
        // the first convergence comparison.
        double initial = connectionStrategy.getInitialHeading(centerCurve);

        double heading = initial;

        // This variable holds the distance between the arc centers along the strategy's surface
        // curve. It is not an arc radius.
        double radius = centerCurve.getSurfaceDistance();

        if (surfaceArcToExit.getTurnDirection() == surfaceArcToEnter.getTurnDirection()) {
            // angle between center curve and enter/exit curve = 90 degrees - acos[|enterRadius - exitRadius|/d]
            // c2 = a2 + b2 - 2ab cos C
            // [a2 + b2 - c2)/2ab] = cos C

            //           Exit PC
            //            |
            //            |
            //            |        Enter PC
            //            |       /
            //            |      /
            //             \    /
            //              \  /
            //             __\/
            // C              .

            if (radius < 1e-6) {
                // When the centers coincide to within 1e-6, no center-line heading exists. Both
                // arcs are cut at parameter 0, and the curve joins those two points directly. The
                // class documentation warns that this case does not give a valid connection.
                surfaceArcToExit.setStopParameter(0);
                surfaceArcToEnter.setStartParameter(0);

                return connectionStrategy.getSurfaceCurve(surfaceArcToExit.getSurfaceShape(),
                                                          surfaceArcToExit.getSurfacePointFromParameter(0),
                                                          surfaceArcToEnter.getSurfacePointFromParameter(0));
            }

            // For arcs that turn the same way, the tangent line is offset from the center line by
            // the difference of the radii. The angle between them is acos(|r2 − r1| / d). For
            // example, radii of 1000 and 400 with centers 1200 apart give acos(600/1200) = 60°. If
            // the radius difference exceeds the center distance, one arc lies inside the other;
            // acos then returns NaN, and the NaN check in the loop rejects the pair.
            extraAngle = Math.acos(Math.abs(surfaceArcToEnter.getRadius() - surfaceArcToExit.getRadius()) / radius);
        }
        else {
            //               Exit PC
            //                |
            //                |
            //                |
            //                |
            //                |            .C
            //    Enter PC    |___________/
            //    ___________ _     d
            //
            // C

            double angle = surfaceArcToExit.getRadius() + surfaceArcToEnter.getRadius();
            // For arcs that turn opposite ways, the tangent crosses between the circles, so the
            // sum of the radii must not exceed the center distance. A slack of 1e-7 lets touching
            // circles through. For example, radii 500 and 600 need d ≥ 1100. A zero distance is
            // rejected first to avoid dividing by zero.
            if (angle > (radius + 1.0e-7) || radius < 1.0e-12) {
                return null;
            }

            // Here radius is the "opposite" side.
            extraAngle = Math.acos(angle / radius);
        }

        // Determine the approximate center-connecting heading.
        // This heading will be used as an initial guess for what the
        // in-plane heading should be.
        double exitHeading = heading + Math.PI;
        double enterHeading = heading;
        double headingOld = heading;

        // Given this guess, estimate parameters for the curves on exit
        // and enter.
        if (surfaceArcToExit.getTurnDirection() == ClosedTurnDirection.RIGHT) {
            // Tangent parameters are expressed as headings. The initial guess for each tangent
            // point is turned from the center line by the extra angle, on the side set by each
            // arc's turn direction. The entry arc is measured from the reverse heading (initial +
            // π).
            exitHeading = initial - extraAngle;
        }
        else {
            exitHeading = initial + extraAngle;
        }

        if (surfaceArcToEnter.getTurnDirection() == ClosedTurnDirection.RIGHT) {
            enterHeading = initial + Math.PI + extraAngle;
        }
        else {
            enterHeading = initial + Math.PI - extraAngle;
        }

        // The loop is capped at 50 passes so that a pair of arcs whose tangent points never settle
        // still returns. When the cap is hit, the last computed parameters are used even though
        // the heading change may still exceed the tolerance.
        int iteration = 50;

        double parameter = exitHeading;
        do
        {
            // The heading from the previous pass is saved here, before it is recomputed, so the
            // loop condition compares consecutive passes. The first comparison is against the
            // center-to-center heading.
            headingOld = heading;

            // Each pass alternates between the arcs. The exit arc is first solved for a tangent
            // toward the current entry point, and then the entry arc is solved for a tangent from
            // that new exit point. Repeating this makes the pair converge on a common tangent
            // line.
            parameter = surfaceArcToExit.getArcParameter(connectionStrategy,
                                                         surfaceArcToEnter.getSurfacePointFromParameter(enterHeading),
                                                         KindOfTangent.OUTGOING_TANGENT);

            Cartographic location = surfaceArcToExit.getSurfacePointFromParameter(parameter);

            enterHeading = surfaceArcToEnter.getArcParameter(connectionStrategy, location,
                                                             KindOfTangent.INCOMING_TANGENT);

            // A NaN parameter means that no tangent exists from the given point, for example when
            // the point lies inside the other arc. The arcs cannot be joined, so null is returned.
            // Any stop or start parameters set earlier are left as they were.
            if (Double.isNaN(parameter) || Double.isNaN(enterHeading)) {
                return null;
            }

            heading =
                    connectionStrategy.getInitialHeading(surfaceArcToExit.getSurfaceShape(),
                                                         location,
                                                         surfaceArcToEnter.getSurfacePointFromParameter(enterHeading));

            iteration--;
        }
        // While the difference between the current mid-heading and the previous mid-heading is larger than 0.001 degree
        // continue iterating.  Also, make sure it doesn't iterate forever.
        while (Math.abs(headingOld - heading) > 1.7453292519943296e-05 && iteration > 0);

        // After the loop, the parameter from the last pass is the exit point. The initial heading
        // guesses only seeded the first pass and are not used here.
        exitHeading = parameter;

        // These calls change both arcs: the exit arc now ends and the entry arc now begins at the
        // tangent points. Callers that try several arc pairs are therefore left with arcs
        // configured for the pair evaluated last.
        surfaceArcToExit.setStopParameter(exitHeading);
        surfaceArcToEnter.setStartParameter(enterHeading);

        return connectionStrategy.getSurfaceCurve(surfaceArcToExit.getSurfaceShape(),
                                                  surfaceArcToExit.getSurfacePointFromParameter(exitHeading),
                                                  surfaceArcToEnter.getSurfacePointFromParameter(enterHeading));
    }

    /**
     * Configures the height of previous profile so that there is a feasible height and height rate transition
     * to the next profile that doesn't violate route dynamics. The heights of the profiles are the single value
     * heights given by {@link ProfileSegment#getInitialHeight()}. Fails if no solution is feasible.
     *
     * @param previousProfile The initial height profile.
     * @param nextProfile The final height profile.
     * @param surfaceIntercept The point on the surface about which the heights are configured.
     * @param surfaceHeading The heading at the surface about which the heights are configured.
     * @return A {@link HeightConfigurationResult} indicating if a solution could be found and if any heights were
     * changed.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static HeightConfigurationResult configurePreviousProfile(@Nullable ConfigurableProfile previousProfile,
                                                                     @Nullable ConfigurableProfile nextProfile,
                                                                     @Nonnull Cartographic surfaceIntercept,
                                                                     double surfaceHeading) {
        // If either of the profiles is null, then no heights set.
        if (previousProfile == null || nextProfile == null) {
            return new HeightConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH);
        }

        // Try to make the initial heights match.
        if (areHeightsConnected(previousProfile, nextProfile, surfaceIntercept, surfaceHeading, 1.0e-6)) {
            return new HeightConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH);
        }

        // Start the next profile at the final height and height rate of the previous profile.
        nextProfile.setInitialHeight(previousProfile.getFinalHeight());
        nextProfile.setInitialHeightRate(previousProfile.getFinalHeightRate());

        // If the profiles are now connected at the initial height there is nothing else to do.
        if (areHeightsConnected(previousProfile, nextProfile, surfaceIntercept, surfaceHeading, 1.0e-6)) {
            return new HeightConfigurationResult(HeightConfigurationStatus.NEXT_HEIGHT_CHANGED);
        }

        // Unable to connect the profile with the current heights. End the previous profile at the
        // initial height and height rate of the next profile instead.
        double finalHeight = nextProfile.getInitialHeight();
        previousProfile.setFinalHeight(finalHeight);

        double initialHeightRate = nextProfile.getInitialHeightRate();
        SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(), initialHeightRate);
        previousProfile.setFinalHeightRate(initialHeightRate);

        boolean heightsConnected = false;
        boolean heightRatesConnected = false;
        boolean[] connectionStatus = { heightsConnected };
        boolean[] rateConnectionStatus = { heightRatesConnected };
        areHeightsConnected(previousProfile, nextProfile, surfaceIntercept, surfaceHeading, 1.0e-6,
                            connectionStatus, rateConnectionStatus);
        heightRatesConnected = rateConnectionStatus[0];
        heightsConnected = connectionStatus[0];

        // If they are still not connected, they are unconnectable.
        if (!heightsConnected) {
            return new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE);
        }

        if (!heightRatesConnected) {
            return new HeightConfigurationResult(HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH);
        }

        return new HeightConfigurationResult(HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED);
    }

    /**
     * Configures the height of next profile so that there is a feasible height and height rate transition
     * from the previous profile that doesn't violate route dynamics. The heights of the profiles are the single value
     * heights given by {@link ProfileSegment#getInitialHeight()}. Fails if no solution is feasible.
     *
     * @param previousProfile The first height profile.
     * @param nextProfile The final height profile.
     * @param surfaceIntercept The point on the surface about which the heights are configured.
     * @param surfaceHeading The heading at the surface about which the heights are configured.
     * @return A {@link HeightConfigurationResult} indicating if a solution could be found and if any heights were
     * changed.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static HeightConfigurationResult configureNextProfile(@Nullable ConfigurableProfile previousProfile,
                                                                 @Nullable ConfigurableProfile nextProfile,
                                                                 @Nonnull Cartographic surfaceIntercept,
                                                                 double surfaceHeading) {
        // If no next profile, then there is no next height to set.
        if (nextProfile == null || previousProfile == null) {
            return new HeightConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH);
        }

        // Are already connected at the initial height? If so, there is nothing to request.
        if (areHeightsConnected(previousProfile, nextProfile, surfaceIntercept, surfaceHeading, 1.0e-6)) {
            return new HeightConfigurationResult(HeightConfigurationStatus.HEIGHTS_MATCH);
        }

        // Start the next profile at the final height and height rate of the previous profile.
        nextProfile.setInitialHeight(previousProfile.getFinalHeight());
        SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(), previousProfile.getFinalHeightRate());
        nextProfile.setInitialHeightRate(previousProfile.getFinalHeightRate());

        // If the profiles are now connected at the initial height there is nothing else to do.
        if (areHeightsConnected(previousProfile, nextProfile, surfaceIntercept, surfaceHeading, 1.0e-6)) {
            // If copying onto the next profile is enough, only the next profile changed.
            return new HeightConfigurationResult(HeightConfigurationStatus.NEXT_HEIGHT_CHANGED);
        }

        // Unable to connect the profile with the current heights. End the previous profile at the
        // initial height and height rate of the next profile instead.
        previousProfile.setFinalHeight(nextProfile.getInitialHeight());

        SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(), nextProfile.getInitialHeightRate());
        previousProfile.setFinalHeightRate(nextProfile.getInitialHeightRate());

        boolean heightsConnected = false;
        boolean heightRatesConnected = false;
        boolean[] connectionStatus = { heightsConnected };
        boolean[] rateConnectionStatus = { heightRatesConnected };
        areHeightsConnected(previousProfile, nextProfile, surfaceIntercept, surfaceHeading, 1.0e-6,
                            connectionStatus, rateConnectionStatus);
        heightRatesConnected = rateConnectionStatus[0];
        heightsConnected = connectionStatus[0];

        // If they are still not connected, they are unconnectable.
        if (!heightsConnected) {
            return new HeightConfigurationResult(HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE);
        }

        if (!heightRatesConnected) {
            return new HeightConfigurationResult(HeightConfigurationStatus.NEXT_HEIGHT_RATES_DO_NOT_MATCH);
        }

        return new HeightConfigurationResult(HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED);
    }

    /**
     * Configures the heights of three profiles so that there is a feasible height and height rate transition
     * from each profile to the next that doesn't violate route dynamics.
     * The heights of the profiles are the single value
     * heights of {@link ProfileSegment#getInitialHeight()}.
     *
     * @param snodeProfile The initial height profile.
     * @param inodeProfile The intermediate height profile.
     * @param enodeProfile The final height profile.
     * @param surfaceConnection The surface connection connecting the two profiles.
     * @return A {@link HeightConfigurationResult} indicating if a solution could be found and if any heights were
     * changed.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static HeightConfigurationResult configureProfileHeights(@Nullable ConfigurableProfile snodeProfile,
                                                                    @Nullable ConfigurableProfile inodeProfile,
                                                                    @Nullable ConfigurableProfile enodeProfile,
                                                                    @Nonnull SurfaceSegment surfaceConnection) {
        // The exit side is configured against the segment's start point and heading, and the entry
        // side against its end point and heading. Both steps run, and so both may change profiles,
        // before their statuses are combined.
        HeightConfigurationResult exitStatus =
                configurePreviousProfile(snodeProfile, inodeProfile, surfaceConnection.getInitialSurfacePoint(),
                                         surfaceConnection.getInitialHeading());
        HeightConfigurationResult enterStatus =
                configureNextProfile(inodeProfile, enodeProfile, surfaceConnection.getFinalSurfacePoint(),
                                     surfaceConnection.getFinalHeading());
        HeightConfigurationStatus status = exitStatus.getConnectionStatus();
        // A failure on the exit side always makes the combined result a failure.
        if (exitStatus.getConnectionStatus() == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE) {
            // Unable to connect the previous segment (snode to inode), so there is no possible
            // height configuration (must adjust the heights of the inode and enode).
            status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
        }
        else if (exitStatus.getConnectionStatus() == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
            if (enterStatus.getConnectionStatus() == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
                status = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
            }
            else if (enterStatus.getConnectionStatus() == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE) {
                // Unable to connect the next segment (inode to enode), so there is no possible
                // height configuration.
                status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            }
            else {
                status = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
            }
        }

        // A failure on the entry side overrides any status from the exit side.
        if (enterStatus.getConnectionStatus() == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE ||
            status == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE) {
            status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
        }
        else if (enterStatus.getConnectionStatus() == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
            // A change on the entry side combined with any kind of change on the exit side is
            // reported as both heights changed.
            if (status == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED ||
                status == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED ||
                status == HeightConfigurationStatus.PREVIOUS_HEIGHT_RATES_DO_NOT_MATCH) {
                status = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
            }
            else {
                status = HeightConfigurationStatus.NEXT_HEIGHT_CHANGED;
            }
        }
        else if (status == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
            // There are three possible cases here.  One, they are already connected, and _that_ is why
            // the NEXT_HEIGHT_CHANGED status is returned; Two, they cannot be made to connect due to
            // the previous connection; Three, they cannot be made to connect due to heights and dynamics.
            // The first case is the most likely case.  Try to test all three. Case 1, check for connection.
            boolean snodeToInodeConnected =
                    areHeightsConnected(snodeProfile, inodeProfile, surfaceConnection.getInitialSurfacePoint(),
                                        surfaceConnection.getInitialHeading(), 1.0e-6);
            boolean inodeToEnodeConnected =
                    areHeightsConnected(inodeProfile, enodeProfile, surfaceConnection.getFinalSurfacePoint(),
                                        surfaceConnection.getFinalHeading(), 1.0e-6);

            if (snodeToInodeConnected &&
                inodeToEnodeConnected) {
                // The segments already match.
                status = HeightConfigurationStatus.HEIGHTS_MATCH;
            }
            else if (snodeToInodeConnected) {
                // Already connected but form no possible solution due to dynamics.
                status = HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE;
            }
            else if (inodeToEnodeConnected) {
                // Already connected to the enode, but not to the snode connection.
                status = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
            }
        }

        return new HeightConfigurationResult(status);
    }

    /**
     * Checks the end points of a {@link ConfigurableConnection connection} against the start of the next segment
     * for the entry to next {@link SurfaceConfigurationResult}.
     *
     * @param connection The connection to be checked.
     * @param nextSegmentData The data of the next segment. {@code null} if this segment cannot be configured.
     * @return A surface configuration result for this method.
     * This is the same instance of the entry result if the next segment's surface information matches the connection's
     * points and headings.  It is a new surface connection result
     * that indicates the points and headings do not match, but holds the geometry data, otherwise.
     */
    @Deprecated
    @Internal
    public static SurfaceConfigurationResult checkEntryToNextConfiguration(@Nonnull ConfigurableConnection connection,
                                                                           @Nullable SurfaceSegment nextSegmentData) {
        double finalHeading = connection.getFinalHeading();
        Cartographic finalPoint = connection.getFinalPoint();
        SurfaceConfigurationResult resultToReturn = connection.getEntryToNextConfiguration();

        // Ensure the entry to next configure results match the next segment.
        if (nextSegmentData != null) {
            // Only a result already marked as correctly configured is checked again. Any other
            // status is returned as is.
            if (connection.getEntryToNextConfiguration().getConnectionStatus() ==
                SurfaceConnectionStatus.CONFIGURED_CORRECTLY) {
                Cartographic startPoint = nextSegmentData.traverseSurface(0);
                double startHeading = nextSegmentData.getHeading(0);

                // The connection is valid only if its final point lies on the next segment's start
                // (distance 0) and its heading matches the heading there.
                if (RouteUtilities.surfacePointsAreCollocated(finalPoint, startPoint)) {
                    // If both points are the same, then the connection is properly configured.
                    double headingDifference =
                            Trig.getSmallSpan(finalHeading, startHeading);

                    // The heading difference is measured as the small span between the two angles,
                    // so headings on either side of the ±π wrap compare as close.
                    if (Math.abs(headingDifference) < 1.0539284253265964e-08) {
                        resultToReturn = connection.getEntryToNextConfiguration();
                    }
                    else {
                        // The headings didn't match; the configuration is not correctly.  In this case,
                        // the surface geometry is correct, and so this can still indicate a surface connection
                        // even though it is not a _proper_ surface connection.
                        resultToReturn =
                                new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED,
                                                               connection.getEntryToNextConfiguration().getData());
                    }
                }
                else {
                    // If the points don't match, the connection is not properly configured either.
                    resultToReturn =
                            new SurfaceConfigurationResult(SurfaceConnectionStatus.NEXT_CONNECTION_UNCONFIGURED,
                                                           connection.getEntryToNextConfiguration().getData());
                }
            }
        }

        return resultToReturn;
    }

    /**
     * Checks the end points of a {@link ConfigurableConnection connection} against the end of the previous segment
     * for the exit from previous {@link SurfaceConfigurationResult}.
     *
     * @param connection The connection to be checked.
     * @param previousSegmentData The data of the previous segment. {@code null} if this segment cannot be configured.
     * @return A surface configuration result for this method.
     * This is the same instance of the check exit result if the exit surface information matches the connection's
     * points and headings.  It is a new surface connection result
     * that indicates the points and headings do not match, but holds the geometry data, otherwise.
     */
    @Deprecated
    @Internal
    public static SurfaceConfigurationResult checkExitFromPreviousConfiguration(@Nonnull ConfigurableConnection connection,
                                                                                @Nullable SurfaceSegment previousSegmentData) {
        double initialHeading = connection.getInitialHeading();
        Cartographic initialPoint = connection.getInitialPoint();
        SurfaceConfigurationResult resultToReturn = connection.getExitFromPreviousConfiguration();

        // Ensure the exit to next configure results match the previous segment.
        if (previousSegmentData != null) {
            // A result not marked as correctly configured is returned unchanged. The same happens
            // when there is no previous segment.
            if (connection.getExitFromPreviousConfiguration().getConnectionStatus() ==
                SurfaceConnectionStatus.CONFIGURED_CORRECTLY) {
                // The end of the previous segment is found by traversing its full surface
                // distance.
                Cartographic finalPoint = previousSegmentData.traverseSurface(previousSegmentData.getSurfaceDistance());
                double finalHeading = previousSegmentData.getHeading(previousSegmentData.getSurfaceDistance());

                if (RouteUtilities.surfacePointsAreCollocated(initialPoint, finalPoint)) {
                    // If both points are the same, then the connection is properly configured.
                    double headingDifference =
                            Trig.getSmallSpan(initialHeading, finalHeading);

                    if (Math.abs(headingDifference) < 1.0539284253265964e-08) {
                        resultToReturn = connection.getExitFromPreviousConfiguration();
                    }
                    else {
                        // The headings didn't match; the configuration is not correctly.  In this case,
                        // the surface geometry is correct, and so this can still indicate a surface connection
                        // even though it is not a _proper_ surface connection.
                        resultToReturn =
                                new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED,
                                                               connection.getExitFromPreviousConfiguration().getData());
                    }
                }
                else {
                    // If the points don't match, the connection is not properly configured either.
                    resultToReturn =
                            new SurfaceConfigurationResult(SurfaceConnectionStatus.PREVIOUS_CONNECTION_UNCONFIGURED,
                                                           connection.getExitFromPreviousConfiguration().getData());
                }
            }
        }

        return resultToReturn;
    }

    /**
     * Gets the dependency of one surface procedure on the connection that is generated by another procedure.
     *
     * @param procedure The surface procedure with the independent connection.
     * @param nextProcedure The surface procedure lying on the other side of the connection.
     * @return The procedure that must be originally connected first to solve the validity of the connection
     * to the other sub-path.
     */
    @Deprecated
    @Nonnull
    @Internal
    public static SurfaceProcedureConnectionDependency getDependency(@Nonnull IConfigurableSurfaceProcedure procedure,
                                                                     @Nonnull IConfigurableSurfaceProcedure nextProcedure) {
        // Combine whether the first procedure needs its previous connection with whether the
        // next procedure needs its next connection.
        if (procedure.getConnectionDependency() ==
            SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED ||
            procedure.getConnectionDependency() ==
            SurfaceProcedureConnectionDependency.PREVIOUS_CONNECTION_FIRST) {
            if (nextProcedure.getConnectionDependency() ==
                SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED ||
                nextProcedure.getConnectionDependency() ==
                SurfaceProcedureConnectionDependency.NEXT_CONNECTION_FIRST) {
                return SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED;
            }
            else {
                return SurfaceProcedureConnectionDependency.PREVIOUS_CONNECTION_FIRST;
            }
        }
        else if (nextProcedure.getConnectionDependency() ==
                 SurfaceProcedureConnectionDependency.BOTH_CONNECTIONS_NEEDED ||
                 nextProcedure.getConnectionDependency() ==
                 SurfaceProcedureConnectionDependency.NEXT_CONNECTION_FIRST) {
            return SurfaceProcedureConnectionDependency.NEXT_CONNECTION_FIRST;
        }

        return SurfaceProcedureConnectionDependency.NO_DEPENDENCY;
    }


    /**
     * Configures the speeds of two profiles so that there is a feasible speed transition
     * from previous to the next profile that doesn't violate route dynamics.
     * Assumes that if the speeds don't match, that the segment's speeds were not well defined (as a result
     * of heights bottoming to ground).
     *
     * @param previousProfile The initial profile.
     * @param nextProfile The final profile.
     * @param currentProfile The profile lying between the previous and next profiles.
     * @param currentProfileDynamics The dynamics of the current profile.
     * @param connectingSegment The segment that connects the two profiles.
     * @param dynamicsOfBordering An array of size 1 that receives the speed configuration result.
     * @return A surface speed transition dynamics that should be used to configure the profiles.
     */
    @Deprecated
    @Internal
    public static PathDynamics configureDynamics(ConfigurableProfile previousProfile,
                                                                 ConfigurableProfile nextProfile,
                                                                 ConfigurableProfile currentProfile, ProfileDynamics currentProfileDynamics,
                                                                 SurfaceSegment connectingSegment,
                                                                 @Nonnull SpeedConfigurationResult[] dynamicsOfBordering) {
        // If there is no connecting segment then there is no check
        if (connectingSegment != null) {
            // Retrieve the initial and final velocity along surface.
            Motion1 currentProfileInitialSurfaceMotion = new Motion1();
            if (previousProfile != null) {
                ProfileSegment previousProfileSegment = previousProfile.getProfileSegment();
                if (previousProfileSegment == null) {
                    // Without a profile segment, the starting motion is built from the previous
                    // profile's final speed and height rate, with zero position and zero higher
                    // derivatives. Only the first derivative, the surface speed, is read later.
                    currentProfileInitialSurfaceMotion =
                            new Motion1(new Double[] { 0.0,
                                                       SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(),
                                                                                       previousProfile.getFinalHeightRate()),
                                                       0.0,
                                                       0.0 });
                }
                else {
                    // With a profile segment, the surface motion at the segment's total time is
                    // taken up to the second derivative.
                    currentProfileInitialSurfaceMotion =
                            previousProfileSegment.getSurfaceMotion(previousProfileSegment.getTotalTime(),
                                                                    2);
                }
            }
            else {
                double initialSurfaceSpeed =
                        SpeedHeuristics.getSurfaceSpeed(currentProfile.getInitialSpeed(),
                                                        currentProfile.getInitialHeightRate());
                // Index 1 of the motion array is the surface speed, which the transition dynamics
                // reads as the first derivative.
                currentProfileInitialSurfaceMotion = new Motion1(new Double[] { 0.0, initialSurfaceSpeed, 0.0 });
            }

            Motion1 currentProfileFinalSurfaceMotion = new Motion1();
            if (nextProfile != null) {
                currentProfileFinalSurfaceMotion =
                        new Motion1(new Double[] { 0.0,
                                                   SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(),
                                                                                   nextProfile.getInitialHeightRate()),
                                                   0.0,
                                                   0.0 });
            }
            else {
                double finalSurfaceSpeed =
                        SpeedHeuristics.getSurfaceSpeed(currentProfile.getFinalSpeed(),
                                                        currentProfile.getFinalHeightRate());
                // The final motion is placed at the segment's surface distance. Only its speed is
                // used below.
                currentProfileFinalSurfaceMotion =
                        new Motion1(new Double[] { connectingSegment.getSurfaceDistance(), finalSurfaceSpeed, 0.0, 0.0 });
            }

            // The transition uses the starting and ending surface speeds, the current profile's
            // own initial surface speed, its dynamics, and the length of the segment.
            ProfileTransitionDynamics transitionDynamics =
                    new ProfileTransitionDynamics((Double) currentProfileInitialSurfaceMotion.getFirstDerivative(),
                                                  (Double) currentProfileFinalSurfaceMotion.getFirstDerivative(),
                                                  SpeedHeuristics.getSurfaceSpeed(currentProfile.getInitialSpeed(),
                                                                                  currentProfile.getInitialHeightRate()),
                                                  currentProfileDynamics, connectingSegment.getSurfaceDistance());
            // The status goes into the caller's one-element array, and the dynamics are returned.
            dynamicsOfBordering[0] = new SpeedConfigurationResult(transitionDynamics.getStatus());
            return transitionDynamics;
        }

        // With no connecting segment, the dynamics are reported as matching and null is returned,
        // so callers must handle a null result.
        dynamicsOfBordering[0] = new SpeedConfigurationResult(SpeedConfigurationStatus.DYNAMICS_MATCH);
        return null;
    }

    /**
     * Configures the speeds of two profiles so that there is a feasible speed transition
     * from previous to the next profile that doesn't violate route dynamics.
     * Assumes that if the speeds don't match, that the segment's speeds were not well defined (as a result
     * of heights bottoming to ground).
     *
     * @param previousProfile The initial profile.
     * @param nextProfile The final profile.
     * @param profile The profile lying between the previous and next profiles.
     * @param connectionToUse The segment that connects the two profiles.
     * @param modifyFinalProfile {@code true} if the final profile is to be modified.  Otherwise, the initial
     * profile needs to be modified.
     * @return The speed configuration result.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static SpeedConfigurationResult configureDynamics(@Nullable ConfigurableProfile previousProfile,
                                                             @Nullable ConfigurableProfile nextProfile,
                                                             @Nonnull ConfigurableProfile profile,
                                                             SurfaceSegment connectionToUse, boolean modifyFinalProfile) {
        SpeedConfigurationStatus status = SpeedConfigurationStatus.DYNAMICS_MATCH;

        if (previousProfile != null) {
            // The previous profile's final speed is converted into the reference used by this
            // profile's initial speed. This keeps the two speeds comparable when they use
            // different references.
            ProfileSpeed ideal = RouteUtilities.convertSpeedToReference(previousProfile.getFinalSpeed(),
                                                                        previousProfile.getFinalHeightRate(),
                                                                        profile.getInitialHeightRate(),
                                                                        profile.getInitialSpeed().getSpeedReference());

            if (!SpeedHeuristics.speedsAreEqual(ideal, profile.getInitialSpeed(),
                                                profile.getInitialHeightRate())) {
                // When the final profile may be modified, this profile's start adopts the ideal
                // speed. Otherwise the previous profile's end is adjusted, but only if that
                // profile allows it.
                if (modifyFinalProfile) {
                    profile.setInitialSpeed(ideal);

                    // The setter may not keep the requested speed as given. Reading it back
                    // detects when the match could not be made.
                    if (profile.getInitialSpeed().isEquivalent(ideal) == false) {
                        status = SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
                    }
                }
                else if (previousProfile.getAllowModificationOfFinalSpeed()) {
                    ProfileSpeed adjusted = RouteUtilities.convertSpeedToReference(profile.getInitialSpeed(),
                                                                                   profile.getInitialHeightRate(),
                                                                                   previousProfile.getFinalHeightRate(),
                                                                                   previousProfile.getFinalSpeed().getSpeedReference());
                    previousProfile.setFinalSpeed(adjusted);

                    if (previousProfile.getFinalSpeed().isEquivalent(adjusted) == false) {
                        status = SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
                    }
                }
                else {
                    // The speeds did not match, were not allowed match, generate the proper status.
                    status = SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
                }
            }
        }

        if (nextProfile != null) {
            ProfileSpeed ideal = RouteUtilities.convertSpeedToReference(nextProfile.getInitialSpeed(),
                                                                        nextProfile.getInitialHeightRate(),
                                                                        profile.getFinalHeightRate(),
                                                                        profile.getFinalSpeed().getSpeedReference());

            if (!SpeedHeuristics.speedsAreEqual(profile.getFinalSpeed(), ideal,
                                                profile.getFinalHeightRate())) {
                // At the end, the next profile's start is preferred for adjustment. This profile's
                // end is changed only if the next profile refuses and modifyFinalProfile is true.
                if (nextProfile.getAllowModificationOfInitialSpeed()) {
                    ProfileSpeed adjusted = RouteUtilities.convertSpeedToReference(profile.getFinalSpeed(),
                                                                                   profile.getFinalHeightRate(),
                                                                                   nextProfile.getInitialHeightRate(),
                                                                                   nextProfile.getInitialSpeed().getSpeedReference());
                    nextProfile.setInitialSpeed(adjusted);

                    if (nextProfile.getInitialSpeed().isEquivalent(adjusted) == false) {
                        // A mismatch at the end is combined with an earlier mismatch at the start
                        // into BOTH_SPEEDS_UNMATCHED.
                        if (status == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED) {
                            // If the speed didn't match on the initial version of the profile, then now both speeds didn't match, update the status
                            // to reflect that.
                            status = SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
                        }
                        else {
                            // If the initial speed was matched but now the
                            // final speed didn't match, update the status here.
                            status = SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED;
                        }
                    }
                }
                else {
                    // The next profile's initial speed can't be changed; change this profile's final speed if allowed.
                    if (modifyFinalProfile) {
                        profile.setFinalSpeed(ideal);

                        if (profile.getFinalSpeed().isEquivalent(ideal) == false) {
                            if (status == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED) {
                                // If the speed didn't match on the initial version of the profile, then now both speeds didn't match, update the status
                                // to reflect that.
                                status = SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
                            }
                            else {
                                // If the initial speed was matched but now the
                                // final speed didn't match, update the status here.
                                status = SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED;
                            }
                        }
                    }
                    else if (status == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED) {
                        // If the speed didn't match on the initial version of the profile, then now both speeds didn't match, update the status
                        // to reflect that.
                        status = SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
                    }
                    else {
                        // If the initial speed was matched but the
                        // final speed didn't match, update the status here.
                        status = SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED;
                    }
                }
            }
        }

        return new SpeedConfigurationResult(status);
    }

    /**
     * Determines if the heights of two profiles is connected.
     *
     * @param previousProfile The initial profile.
     * @param nextProfile The final profile.
     * @param surfaceIntercept The surface point describing the boundary between the two profiles.
     * @param surfaceHeading The surface heading describing the boundary between the two profiles.
     * @param tolerance The maximum distance that should still be considered as being connected between the two points.
     * @return {@code true} if the two profiles can be connected with the same height, {@code false} otherwise.
     */
    @Deprecated
    @Internal
    public static boolean areHeightsConnected(@Nullable ConfigurableProfile previousProfile,
                                              @Nullable ConfigurableProfile nextProfile,
                                              @Nonnull Cartographic surfaceIntercept, double surfaceHeading,
                                              double tolerance) {
        boolean dynamicsConnected = false;
        boolean heightsConnected = false;
        boolean[] dynamicsConnectionHolder = { dynamicsConnected };
        boolean[] connectionStatus = { heightsConnected };
        heightsConnected = areHeightsConnected(previousProfile, nextProfile,
                                               surfaceIntercept, surfaceHeading,
                                               tolerance,
                                               connectionStatus,
                                               dynamicsConnectionHolder);
        dynamicsConnected = dynamicsConnectionHolder[0];
        heightsConnected = connectionStatus[0];
        // Both height and height rate must match. The first element of each holder array carries
        // the result.
        return (heightsConnected && dynamicsConnected);
    }

    /**
     * Determines if the heights of two profiles is connected.
     *
     * @param previousProfile The initial profile.
     * @param nextProfile The final profile.
     * @param surfaceIntercept The surface point describing the boundary between the two profiles.
     * @param surfaceHeading The surface heading describing the boundary between the two profiles.
     * @param tolerance The maximum distance that should still be considered as being connected between the two points.
     * @param heightsConnectedHolder An empty holder for a heights connected boolean.
     * @param heightRatesConnectedHolder An empty holder for heights rates connected boolean.
     * @return {@code true} if the two profiles can be connected with the same height, {@code false} otherwise.
     */
    @Deprecated
    @Internal
    public static boolean areHeightsConnected(@Nullable ConfigurableProfile previousProfile,
                                              @Nullable ConfigurableProfile nextProfile,
                                              @Nonnull Cartographic surfaceIntercept, double surfaceHeading,
                                              double tolerance, @Nonnull boolean[] heightsConnectedHolder,
                                              @Nonnull boolean[] heightRatesConnectedHolder) {
        // Both flags start as true. When either profile is null, nothing is compared, and the
        // profiles count as connected.
        heightsConnectedHolder[0] = true;
        heightRatesConnectedHolder[0] = true;

        // The first test is a raw height test.
        // If the nodes both exist, then verify that the height and height rate match.
        if (previousProfile != null && nextProfile != null) {
            double initialHeight = nextProfile.getInitialHeight();
            double finalHeight = previousProfile.getFinalHeight();
            // Heights are compared using the caller's tolerance. Height rates always use a fixed
            // 1e-8, whatever tolerance is passed.
            if (Math.abs(initialHeight - finalHeight) > tolerance) {
                heightsConnectedHolder[0] = false;
            }

            double initialHeightRate = nextProfile.getInitialHeightRate();
            double finalHeightRate = previousProfile.getFinalHeightRate();
            if (Math.abs(initialHeightRate - finalHeightRate) > 1.0e-8) {
                heightRatesConnectedHolder[0] = false;
            }

            // The return value and the two holders can disagree only when a profile is null. In
            // that case the method returns true and both holders stay true.
            return (heightsConnectedHolder[0] && heightRatesConnectedHolder[0]);
        }

        return true;
    }

    /**
     * Determines if the speeds of two profiles is connected.
     *
     * @param previousProfile The initial profile.
     * @param nextProfile The final profile.
     * @param surfaceIntercept The surface point describing the boundary between the two profiles.
     * @param surfaceHeading The surface heading describing the boundary between the two profiles.
     * @return {@code true} if the two profiles can be connected with the same speed, {@code false} otherwise.
     */
    @Deprecated
    @Internal
    public static boolean areSpeedsConnected(@Nullable ConfigurableProfile previousProfile,
                                             @Nullable ConfigurableProfile nextProfile,
                                             @Nonnull Cartographic surfaceIntercept, double surfaceHeading) {
        // The first test is a raw speed test.
        // If the nodes both exist, then verify that the speed.
        if (previousProfile != null && nextProfile != null) {
            // Speeds are compared as surface speeds, which fold in the height rate, so two
            // profiles that use different speed references can still be compared.
            double previousSurfaceSpeed =
                    SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(),
                                                    previousProfile.getFinalHeightRate());
            double nextSurfaceSpeed =
                    SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(),
                                                    nextProfile.getInitialHeightRate());
            // The speed check uses a tolerance of 1e-12, which is tighter than the 1e-8 used in
            // areProfilesConnected.
            if (Math.abs(nextSurfaceSpeed - previousSurfaceSpeed) > 1.0e-12) {
                return false;
            }

            return true;
        }

        // If a node is missing, this is ok- there was nothing to check.
        return true;
    }

    /**
     * Determines if two profiles are connected to those described by the surface intercept and surface heading.
     *
     * @param previousProfile The first profile.
     * @param nextProfile The next profile.
     * @param surfaceIntercept The surface connection point between the two profiles.
     * @param surfaceHeading The surface connection heading between the two profiles.
     * @param tolerance The maximum distance that should still be considered as being connected between the two points.
     * @return {@code true} if the profiles have the same height and speed at the surface intercept, {@code false} otherwise.
     */
    @Internal
    @Deprecated
    public static boolean areProfilesConnected(@Nullable ConfigurableProfile previousProfile,
                                               @Nullable ConfigurableProfile nextProfile,
                                               @Nonnull Cartographic surfaceIntercept, double surfaceHeading,
                                               double tolerance) {
        // If the nodes both exist, then verify that the height and height rate match.
        if (previousProfile != null && nextProfile != null) {
            // The most straightforward test is a height test.  If the two heights don't match,
            // then the profiles are not connected.
            double initialHeight = nextProfile.getInitialHeight();
            double finalHeight = previousProfile.getFinalHeight();
            // Height, surface speed and height rate are checked in that order, and the first
            // mismatch stops the check.
            if (Math.abs(initialHeight - finalHeight) > tolerance) {
                return false;
            }

            // If the profile speeds don't match, then the profiles are not connected.
            double previousSurfaceSpeed =
                    SpeedHeuristics.getSurfaceSpeed(previousProfile.getFinalSpeed(),
                                                    previousProfile.getFinalHeightRate());
            double nextSurfaceSpeed =
                    SpeedHeuristics.getSurfaceSpeed(nextProfile.getInitialSpeed(),
                                                    nextProfile.getInitialHeightRate());
            if (Math.abs(nextSurfaceSpeed - previousSurfaceSpeed) > 1.0e-8) {
                return false;
            }

            // If the profile height rates don't match, then the profiles are not connected.
            double initialHeightRate = nextProfile.getInitialHeightRate();
            double finalHeightRate = previousProfile.getFinalHeightRate();
            if (Math.abs(initialHeightRate - finalHeightRate) > 1.0e-8) {
                return false;
            }

            return true;
        }

        // If a node is missing, this is ok.  It just means no check.
        return true;
    }


    /**
     * Configures a set of profiles around a {@link SurfaceSegment} so that their heights and speeds
     * agree at the segment's end points.
     *
     * @param profile The first profile.
     * @param surfaceConnection The profile along the surface segment.
     * @param nextProfile The next profile.
     * @param surfaceIntercept The surface segment between the profiles.
     * @param isFinalSegment Whether this is the final segment.
     * @return The result configuration result indicating how well the profiles agree.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static ProfileConfigurationResult configureProfileBoundaries(ConfigurableProfile profile,
                                                                        @Nonnull ConfigurableProfile surfaceConnection,
                                                                        ConfigurableProfile nextProfile,
                                                                        @Nonnull SurfaceSegment surfaceIntercept,
                                                                        boolean isFinalSegment) {
        // First try to match up all the heights and speeds.  If everything is consistent,
        // use the first computed speeds.
        HeightConfigurationResult segmentRespectToProfileHeightsAndRates =
                configureProfileHeights(profile, surfaceConnection, nextProfile, surfaceIntercept);
        // Heights are configured before speeds, because the speed conversions read the height
        // rates that the height step may change.
        SpeedConfigurationResult segmentToProfileSpeeds =
                configureDynamics(profile, nextProfile, surfaceConnection, surfaceIntercept, true);

        // Check connections to see if the surface connection heights needed
        // to be configured to match the surface connection positions.
        if (areProfilesConnected(profile, surfaceConnection, surfaceIntercept.getInitialSurfacePoint(),
                                 surfaceIntercept.getInitialHeading(), 1.0e-6) == false ||
            areProfilesConnected(surfaceConnection, nextProfile, surfaceIntercept.getFinalSurfacePoint(),
                                 surfaceIntercept.getFinalHeading(), 1.0e-6) == false) {
            // If any of the heights or speeds needed to be modified, we need
            // check again.
            segmentToProfileSpeeds = configureDynamics(profile, nextProfile, surfaceConnection, surfaceIntercept, true);
            segmentRespectToProfileHeightsAndRates =
                    configureProfileHeights(profile, surfaceConnection, nextProfile, surfaceIntercept);
        }

        return new ProfileConfigurationResult(segmentRespectToProfileHeightsAndRates, segmentToProfileSpeeds);
    }

    /**
     * Combines two {@link HeightConfigurationStatus statuses} into one per the following rules.
     * <p>
     * If both statuses are {@link HeightConfigurationStatus#HEIGHTS_MATCH}, that status is returned.
     * Otherwise, if the first status is {@link HeightConfigurationStatus#BOTH_HEIGHTS_CHANGED},
     * {@link HeightConfigurationStatus#NO_HEIGHT_CONNECTION_POSSIBLE}
     * or {@link HeightConfigurationStatus#VIOLATES_PROFILE_DYNAMICS}, it is returned; the same holds next for the
     * second status.
     * Otherwise, if the first status is {@link HeightConfigurationStatus#PREVIOUS_HEIGHT_CHANGED}, the result is
     * {@link HeightConfigurationStatus#PREVIOUS_HEIGHT_CHANGED} when the second status is
     * {@link HeightConfigurationStatus#HEIGHTS_MATCH}, {@link HeightConfigurationStatus#BOTH_HEIGHTS_CHANGED} when it is
     * {@link HeightConfigurationStatus#NEXT_HEIGHT_CHANGED}, and the first status otherwise.
     * In all other cases the second status is returned.
     * </p>
     *
     * @param firstStatus The first status.
     * @param secondStatus The second status.
     * @return The combined status.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static HeightConfigurationStatus updateStatus(@Nonnull HeightConfigurationStatus firstStatus,
                                                         @Nonnull HeightConfigurationStatus secondStatus) {
        HeightConfigurationStatus newStatus;

        // Statuses are merged in order of precedence. A match on both sides stays a match, a
        // failure or a both-changed status on either side wins, and then previous plus next
        // changes merge into both changed.
        if (firstStatus == HeightConfigurationStatus.HEIGHTS_MATCH &&
            secondStatus == HeightConfigurationStatus.HEIGHTS_MATCH) {
            newStatus = HeightConfigurationStatus.HEIGHTS_MATCH;
        }
        else if (firstStatus == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED ||
                 firstStatus == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE ||
                 firstStatus == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS) {
            newStatus = firstStatus;
        }
        else if (secondStatus == HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED ||
                 secondStatus == HeightConfigurationStatus.NO_HEIGHT_CONNECTION_POSSIBLE ||
                 secondStatus == HeightConfigurationStatus.VIOLATES_PROFILE_DYNAMICS) {
            newStatus = secondStatus;
        }
        else if (firstStatus == HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED) {
            if (secondStatus == HeightConfigurationStatus.HEIGHTS_MATCH) {
                newStatus = HeightConfigurationStatus.PREVIOUS_HEIGHT_CHANGED;
            }
            else if (secondStatus == HeightConfigurationStatus.NEXT_HEIGHT_CHANGED) {
                newStatus = HeightConfigurationStatus.BOTH_HEIGHTS_CHANGED;
            }
            else {
                newStatus = firstStatus;
            }
        }
        else {
            newStatus = secondStatus;
        }

        return newStatus;
    }

    /**
     * Combines two {@link SpeedConfigurationStatus statuses} into one per the following rules.
     * <p>
     * If both statuses are {@link SpeedConfigurationStatus#DYNAMICS_MATCH}, that status is returned.
     * Otherwise, if the first status is {@link SpeedConfigurationStatus#BOTH_SPEEDS_UNMATCHED},
     * {@link SpeedConfigurationStatus#VIOLATES_PROFILE_DYNAMICS} or
     * {@link SpeedConfigurationStatus#UNKNOWN}, it is returned; the same holds next for the second status.
     * Otherwise, if the first status is {@link SpeedConfigurationStatus#INITIAL_SPEED_UNMATCHED}, the result is
     * {@link SpeedConfigurationStatus#INITIAL_SPEED_UNMATCHED} when the second status is
     * {@link SpeedConfigurationStatus#DYNAMICS_MATCH}, {@link SpeedConfigurationStatus#BOTH_SPEEDS_UNMATCHED} when it is
     * {@link SpeedConfigurationStatus#FINAL_SPEED_UNMATCHED}, and the first status otherwise.
     * In all other cases the second status is returned.
     * </p>
     *
     * @param firstStatus The first status.
     * @param secondStatus The second status.
     * @return The combined status.
     */
    @Deprecated
    @Internal
    @Nonnull
    public static SpeedConfigurationStatus updateStatus(@Nonnull SpeedConfigurationStatus firstStatus,
                                                        @Nonnull SpeedConfigurationStatus secondStatus) {
        SpeedConfigurationStatus newStatus;

        // This is the speed counterpart of the height merge. An initial mismatch combined with a
        // final mismatch becomes BOTH_SPEEDS_UNMATCHED.
        if (firstStatus == SpeedConfigurationStatus.DYNAMICS_MATCH &&
            secondStatus == SpeedConfigurationStatus.DYNAMICS_MATCH) {
            newStatus = SpeedConfigurationStatus.DYNAMICS_MATCH;
        }
        else if (firstStatus == SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED ||
                 firstStatus == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS ||
                 firstStatus == SpeedConfigurationStatus.UNKNOWN) {
            newStatus = firstStatus;
        }
        else if (secondStatus == SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED ||
                 secondStatus == SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS ||
                 secondStatus == SpeedConfigurationStatus.UNKNOWN) {
            newStatus = secondStatus;
        }
        else if (firstStatus == SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED) {
            if (secondStatus == SpeedConfigurationStatus.DYNAMICS_MATCH) {
                newStatus = SpeedConfigurationStatus.INITIAL_SPEED_UNMATCHED;
            }
            else if (secondStatus == SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED) {
                newStatus = SpeedConfigurationStatus.BOTH_SPEEDS_UNMATCHED;
            }
            else {
                newStatus = firstStatus;
            }
        }
        else {
            newStatus = secondStatus;
        }

        return newStatus;
    }
}
