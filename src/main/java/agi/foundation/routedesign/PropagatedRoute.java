package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.EvaluatorGroup;
import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.MotionEvaluator1;
import agi.foundation.celestial.CentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.ObjectHelper;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.Point;
import agi.foundation.geometry.PointFromRoute;
import agi.foundation.geometry.shapes.EllipsoidComplexSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConnectionConfigurationResult;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.routedesign.advanced.ProcedureConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.SurfaceConnectionStatus;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A propagated route: the sequence of {@link ParametricRouteSegment} objects that make up the route,
 * together with the configuration results of its procedures and connections.
 * <p>
 * The route is anchored to an epoch which is either its start or its stop time.
 * Use {@link #getHasConfigurationErrors()} to check whether the configuration of the route succeeded
 * before using the result.
 * </p>
 */
public class PropagatedRoute extends DefinitionalObject {

    /**
     * Initializes a new instance from a list of its members.
     * @param propagatedPoints The list of propagated routes to be joined, each starting where the previous one stops.
     */
    public PropagatedRoute(
            @Nonnull
            List<PropagatedRoute> propagatedPoints
    ) {

        // A null list is rejected before anything else, so the empty-list check below can call
        // size() on it without failing.
        if (propagatedPoints == null) {
            throw new ArgumentNullException("propagatedPoints");
        }
        // An empty list has no first element to take the epoch, central body or start time from,
        // so it is refused.
        if (propagatedPoints.size() == 0) {
            throw new IllegalStateException(Localization.getEmptyListOfPoints());
        }

        // The license is checked only after the arguments are validated, so a null or empty list
        // reports the argument error first.
        ComponentLibrary.getRouteDesign().validateLicense();

        // Check that the joints are equivalent
        PropagatedRoute s1 = propagatedPoints.get(0);
        // The joined route takes its epoch from the first member's start, so m_epochIsStart is
        // always true for it, whatever the members used.
        m_start = s1.getStart();
        m_epochIsStart = true;
        // The central body comes from the first member only; the other members' central bodies are
        // never compared or used.
        m_centralBody = s1.m_centralBody;
        ArrayList<ParametricRouteSegment> segments = new ArrayList<ParametricRouteSegment>();
        ArrayList<ProcedureConfigurationResult> procedureResults = new ArrayList<ProcedureConfigurationResult>();
        ArrayList<ConnectionConfigurationResult> connectionResults = new ArrayList<ConnectionConfigurationResult>();
        // jd1 starts at the first member's own start time, so the first iteration always passes
        // the joint check and only later members are tested.
        JulianDate jd1 = m_start;
        for (int i = 0; i < propagatedPoints.size(); i++) {
            // Each member must start within 1e-9 of where the previous one stopped. For example, a
            // member stopping at t+120 s must be followed by one starting at t+120 s.
            if (!propagatedPoints.get(i).getStart().equalsEpsilon(jd1, 1e-09)) {
                throw new IllegalStateException(Localization.getRoutesDoNotConnect());
            }
            // Segments and results are appended in list order, so each joined list keeps the order
            // of the members.
            segments.addAll(propagatedPoints.get(i).m_segments);
            procedureResults.addAll(propagatedPoints.get(i).m_procedureResults);
            connectionResults.addAll(propagatedPoints.get(i).m_connectionResults);
            // getStop() on a member whose epoch is its stop time returns that epoch directly; on
            // the others it adds the total segment duration to the start.
            jd1 = propagatedPoints.get(i).getStop();
        }

        // Only the segment list is wrapped as unmodifiable; the two result lists stay plain lists
        // that are mutable through their getters.
        m_segments = Collections.unmodifiableList(segments);
        m_procedureResults = procedureResults;
        m_connectionResults = connectionResults;
    }

    /**
     * Initializes a new instance that is an exact copy of an existing instance.
     * @param source
     *          The existing instance to copy.
     * @param context
     *          The <see cref="CopyContext"/> that tracks the copy operation and manages instance remapping.
     */
    protected PropagatedRoute(
            @Nonnull
            PropagatedRoute source,
            @Nonnull
            CopyContext context
    ) {
        super(source, context);

        // Shared references are remapped through the context, so objects that appear in several
        // places of a copied graph stay shared in the copy.
        m_centralBody = context.<CentralBody>updateReference(source.m_centralBody);
        m_connectionResults = context.<List<ConnectionConfigurationResult>>updateReference(source.m_connectionResults);
        // JulianDate is a value type, so the epoch is assigned directly rather than remapped.
        m_start = source.m_start;
        m_epochIsStart = source.m_epochIsStart;
        m_procedureResults = context.<List<ProcedureConfigurationResult>>updateReference(source.m_procedureResults);
        m_segments = context.<List<ParametricRouteSegment>>updateReference(source.m_segments);
    }

    /**
     * Initializes a new instance of the {@link PropagatedRoute} class.
     * @param start The time when the propagated route starts.
     * @param centralBody The current central body.
     * @param segments The segments in the propagated route.
     * @param procedureResults The procedure configuration results.
     * @param connectionResults The connection configuration results.
     * @deprecated For internal use only
     */
    @Internal
    @Deprecated
    public PropagatedRoute(
            @Nonnull
            JulianDate start,
            CentralBody centralBody,
            ArrayList<ParametricRouteSegment> segments,
            List<ProcedureConfigurationResult> procedureResults,
            List<ConnectionConfigurationResult> connectionResults
    ) {
        // The lists are stored as given, not copied, so later changes made by the caller to these
        // lists show through this route.
        this.m_segments = segments;
        this.m_procedureResults = procedureResults;
        this.m_connectionResults = connectionResults;
        this.m_centralBody = centralBody;
        m_start = start;
        m_epochIsStart = true;
    }

    /**
     * Initializes a new instance of the {@link PropagatedRoute} class.
     * @param centralBody The current central body.
     * @param end The time when the propagated route ends.
     * @param segments The segments in the propagated route.
     * @param procedureResults The procedure configuration results.
     * @param connectionResults The connection configuration results.
     * @deprecated For internal use only
     */
    @Internal
    @Deprecated
    public PropagatedRoute(
            CentralBody centralBody,
            @Nonnull
            JulianDate end,
            ArrayList<ParametricRouteSegment> segments,
            List<ProcedureConfigurationResult> procedureResults,
            List<ConnectionConfigurationResult> connectionResults
    ) {
        this.m_segments = segments;
        this.m_procedureResults = procedureResults;
        this.m_connectionResults = connectionResults;
        this.m_centralBody = centralBody;
        // The stop time is stored in m_start and m_epochIsStart is set to false; getStart() and
        // getStop() then work back from this epoch.
        m_start = end;
        m_epochIsStart = false;
    }

    /**
     * Initializes a new instance that is an exact copy of this instance.
     * @param context
     *          The {@link CopyContext} that tracks the copy operation and manages instance remapping.
     */
    @Override
    public Object clone(CopyContext context) {

        return new PropagatedRoute(this, context);
    }

    /**
     * Determines whether this instance and the specified object, which must also be a DefinitionalObject, have the same definition.
     * For DefinitionalObject-derived classes, this is a deeper check than simply testing for reference equality.
     * @param obj The object to be compared with this instance.
     * @returns true if the definition of the current object is the same as the specified object; otherwise, false.
     */
    protected final boolean checkForSameDefinition(DefinitionalObject obj) {

        PropagatedRoute other = obj instanceof PropagatedRoute ? (PropagatedRoute)obj : null;
        // The derived-type check comes last, so the base members are known to match before the
        // exact-type test runs.
        return other != null
            && areSameDefinition(m_start, other.m_start)
            && areSameDefinition(m_epochIsStart, other.m_epochIsStart)
            && areSameDefinition(m_centralBody, other.m_centralBody)
            && (DefinitionalObject.collectionItemsAreSameDefinition(m_connectionResults, other.m_connectionResults))
            && (DefinitionalObject.collectionItemsAreSameDefinition(m_procedureResults, other.m_procedureResults))
            && (DefinitionalObject.collectionItemsAreSameDefinition(m_segments, other.m_segments))
            && this.checkForSameDefinition(other);
    }

    /**
     * Allows derived types to check for definitional equality. This method only needs to consider the members
     * introduced by the derived type, as the base class {@link PropagatedRoute} will compare its own members
     * before invoking this method.
     * <p>
     * The default implementation checks whether {@code other} is exactly of type {@link PropagatedRoute}.
     * </p>
     * @param other The instance to test for equality. This instance will always be of the exact same type as this object.
     * @return true if this instance has the same definition as {@code other}; false otherwise.
     */
    protected boolean checkForSameDefinition(PropagatedRoute other) {

        // Only an instance of exactly PropagatedRoute matches; subclasses must override this
        // method to be equal to anything.
        return other != null && other.getClass() == PropagatedRoute.class;
    }

    /**
     * Computes the definition hash code, using the hash code from a base class if possible.
     * The simplest implementation is to combine a unique ID for your type with the value
     * returned from super.computeCurrentDefinitionHashCode(). If overriding this
     * method, make sure your hash code always matches the semantics of checkForSameDefinition.
     * @return The object's definition hash code.
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {

        // Every field that checkForSameDefinition compares is hashed here too, so objects with
        // equal definitions get equal hash codes.
        return HashCode.combine(
            274451074,
            super.computeCurrentDefinitionHashCode(),
            getDefinitionHashCode(m_start),
            getDefinitionHashCode(m_epochIsStart),
            getDefinitionHashCode(m_centralBody),
            getCollectionHashCode(m_connectionResults),
            getCollectionHashCode(m_procedureResults),
            getCollectionHashCode(m_segments));
    }

    /**
     * Overrides <see cref="DefinitionalObject.enumerateDependencies"/>.
     * @param enumerator The DependencyEnumerator object to update with the dependencies of this object.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator enumerator) {

        super.enumerateDependencies(enumerator);

        enumerator.enumerate(m_centralBody);
        enumerator.<ProcedureConfigurationResult>enumerateCollection(m_procedureResults);
        enumerator.<ParametricRouteSegment>enumerateCollection(m_segments);
        enumerator.<ConnectionConfigurationResult>enumerateCollection(m_connectionResults);
    }

    @Override
    protected void freezeAggregatedObjects() {

        super.freezeAggregatedObjects();

        // Only the central body is frozen; the segments and result lists are not frozen here.
        m_centralBody.freeze();
    }

    /**
     * Gets the start time associated with this instance.
     */
    @Nonnull
    public final JulianDate getStart() {
        if (m_epochIsStart) {
            return m_start;
        }
        // With the epoch at the stop time, the start is the epoch less the total duration of all
        // segments.
        return m_start.subtract(RouteUtilities.getTotalDuration(m_segments));
    }

    /**
     * Gets the stop time associated with this instance.
     */
    @Nonnull
    public final JulianDate getStop() {
        if (m_epochIsStart) {
            return m_start.add(RouteUtilities.getTotalDuration(m_segments));
        }
        return m_start;
    }

    /**
     * Gets the absolute dates in a collection of significant moments along the time span as the {@link PropagatedRoute}.
     * The moments will be defined by segment boundaries and the internal
     * structure of segments.
     */
    @Nonnull
    public final List<JulianDate> getSpecialTimes() {

        ArrayList<JulianDate> res = new ArrayList<JulianDate>();
        // The start is added before the segments' own times so that the list is never empty, even
        // when there are no segments.
        res.add(getStart());
        JulianDate jd = getStart();
        for (int i = 0; i < m_segments.size(); i++) {
            res.addAll(m_segments.get(i).getSpecialTimes(jd));
            // Each segment's times are taken relative to its own start, the previous start plus
            // the previous segment's duration (a hold has a duration but no special time at its end).
            jd = jd.add(m_segments.get(i).getProfileGeometry().getTotalTime());
        }
        // Sorting comes before the near-duplicate pass, which only compares neighbours.
        Collections.sort(res);
        for (int i = 0; i < res.size() - 1; i++) {
            if (res.get(i).equalsEpsilon(res.get(i + 1), 1e-08)) {
                // The index is stepped back after a removal so that the element that moves into
                // position i is compared again. Times within 1e-8 of each other collapse to one.
                res.remove(i--);
            }
        }

        // Enforce end times
        JulianDate stop = getStop();
        // The list has at least the start time in it, so reading its last element cannot fail.
        JulianDate lastTime = res.get(res.size() - 1);
        if (JulianDate.notEquals(lastTime, stop)) {
            // If the last time lies after the stop time, or within 1e-8 of it (the segments'
            // durations, added one at a time, can miss their total by a rounding step), it is
            // replaced with the stop time; otherwise the stop time is appended. Either way the
            // list ends exactly at the stop time.
            if (lastTime.equalsEpsilon(stop, 1e-08) || lastTime.getDay() > stop.getDay() || (lastTime.getDay() == stop.getDay() && lastTime.getSecondsOfDay() > stop.getSecondsOfDay())) {
                res.set(res.size() - 1, stop);
            } else {
                res.add(stop);
            }
        }

        return res;
    }

    /**
     * Returns whether there are any invalid or unmatched configurations in the substructure of
     * procedure or connection configurations in this object.
     * This error is returned if the surface motion does not match at the connections.
     * This error can also be returned if speed or height continuity is not configured correctly at the connections.
     */
    public final boolean getHasConfigurationErrors() {

        // Every result is visited, rather than returning at the first mismatch; the result is the
        // same either way.
        boolean ret = false;
        List<ProcedureConfigurationResult> procedureConfigurationResults = m_procedureResults;
        for (ProcedureConfigurationResult c : procedureConfigurationResults) {
            // Verify procedure surface entry and exit
            if (c.getSurfaceEntryResult().getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY) {
                ret = true;
            }
            if (c.getSurfaceExitResult().getConnectionStatus() != SurfaceConnectionStatus.CONFIGURED_CORRECTLY) {
                ret = true;
            }

            // Verify procedure height and speed match
            if (c.getProfileResult().getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.HEIGHTS_MATCH) {
                ret = true;
            }
            if (c.getProfileResult().getSpeedConfigurationResult().getConnectionStatus() != SpeedConfigurationStatus.DYNAMICS_MATCH) {
                ret = true;
            }
        }

        // Connections are checked only for height and speed; surface entry and exit are checked
        // for procedures only.
        List<ConnectionConfigurationResult> connectionResults = m_connectionResults;
        for (ConnectionConfigurationResult d : connectionResults) {
            // Verify connection height and speed match
            if (d.getProfileResult().getHeightConfigurationResult().getConnectionStatus() != HeightConfigurationStatus.HEIGHTS_MATCH) {
                ret = true;
            }
            if (d.getProfileResult().getSpeedConfigurationResult().getConnectionStatus() != SpeedConfigurationStatus.DYNAMICS_MATCH) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Gets the distance from the start to the end of the route when projected to the surface,
     * as the sum of the surface distances of its segments.
     */
    public final double getOverallSurfaceDistance() {

        double res = 0;
        for (ParametricRouteSegment u : m_segments) {
            res += u.getSurfaceDistance();
        }

        return res;
    }

    /**
     * Creates an {@link EllipsoidSurfaceCurve} representing the surface projection of the {@link PropagatedRoute}.
     * @returns A complex surface curve made of the surface curves of the segments.
     *
     * If the surface curves of consecutive segments do not meet, the gap is bridged with an {@link EllipsoidRhumbLine}.
     */
    @Nonnull
    public final EllipsoidSurfaceCurve createSurfaceCurve() {
        ArrayList<EllipsoidSurfaceCurve> components = new ArrayList<EllipsoidSurfaceCurve>();
        // Reads segment 0 straight away, so a route without segments throws here.
        EllipsoidSurfaceCurve current = m_segments.get(0).getSurfaceGeometry().createSurfaceCurve();
        components.add(current);
        for (int i = 1; i < m_segments.size(); i++) {
            EllipsoidSurfaceCurve next = m_segments.get(i).getSurfaceGeometry().createSurfaceCurve();
            // A rhumb line on the next segment's ellipsoid closes any gap between one curve's end
            // and the next curve's start. Curves that already meet are joined directly.
            if (!current.getFinalPoint().isEquivalent(next.getInitialPoint())) {
                components.add(new EllipsoidRhumbLine(next.getEllipsoid(), current.getFinalPoint(), next.getInitialPoint()));
            }
            components.add(next);
            current = next;
        }
        return EllipsoidComplexSurfaceCurve.createCurve(components.toArray(new EllipsoidSurfaceCurve[0]));
    }

    /**
     * Gets a segment's propagated segment object.
     * Returns the propagated segment from the propagated route that is associated with the segment definition.
     * @param segmentDefinition A Route segment.
     * @returns The {@link ParametricRouteSegment} that matches segment passed as an argument.
     */
    @Nonnull
    public final ParametricRouteSegment getSegment(RouteSegment segmentDefinition) {

        for (ParametricRouteSegment seg : m_segments) {
            // Matching is by reference, not by definition, so an equal copy of a segment
            // definition is not found. Segments without a definition never match, even when the
            // argument is null.
            if (seg.getSegmentDefinition() != null && ObjectHelper.referenceEquals(seg.getSegmentDefinition(), segmentDefinition)) {
                return seg;
            }
        }

        // The segment is not part of this route.
        throw new IllegalStateException(Localization.getSegmentNotInPropagatedRoute());
    }

    /**
     * Gets the ParametricRouteSegment objects from the propagated route.
     */
    public final List<ParametricRouteSegment> getSegments() {

        return m_segments;
    }

    /**
     * Gets the central body around which the route is defined.
     */
    public final CentralBody getCentralBody() {

        return m_centralBody;
    }

    /**
     * Gets the collection of surface configuration results
     * from the propagation of the {@see Route}.
     */
    public final List<ProcedureConfigurationResult> getProcedureConfigurationResults() {

        return m_procedureResults;
    }

    /**
     * Gets the collection of connection configuration results
     * from the propagation of the {@see Route}.
     */
    public final List<ConnectionConfigurationResult> getConnectionConfigurationResults() {

        return m_connectionResults;
    }

    /**
     * Creates an {@link agi.foundation.geometry.Point Point} that follows the route,
     * expressed in the fixed frame of the central body.
     */
    @Nonnull
    public final Point createPointFromRoute() {

        // The point gets the raw epoch and its flag, not the computed start time, so it must apply
        // the same start-or-stop rule as getStart().
        return new PointFromRoute(m_start, m_epochIsStart, m_centralBody.getFixedFrame(), m_segments);
    }

    /**
     * Gets an evaluator that computes the <see cref="Cartographic"/> position along this route,
     * with heights relative to the shape of the central body.
     * @param evaluatorGroup The evaluator group in which to create the evaluator.
     * @returns An evaluator of the {@link Cartographic} position along the route.
     */
    @Nonnull
    public final MotionEvaluator1<Cartographic> getCartographicEvaluator(
        @Nonnull
        EvaluatorGroup evaluatorGroup
    ) {
        // Heights default to the central body's own ellipsoid shape, expressed in its fixed frame.
        return getCartographicEvaluator(evaluatorGroup, new EllipsoidTerrainProvider(m_centralBody.getShape(), m_centralBody.getFixedFrame()));
    }

    /**
     * Gets an evaluator that computes the <see cref="Cartographic"/> position along this route.
     * @param evaluatorGroup The evaluator group in which to create the evaluator.
     * @param heightReferenceSurface The surface relative to which the height of the route is defined.
     * @returns An evaluator of the {@link Cartographic} position along the route.
     * This object computes the position at an input time by traversing along the route using the surface motion profile
     * and taking the height from the segment's profile.
     */
    @Nonnull
    public final MotionEvaluator1<Cartographic> getCartographicEvaluator(
        @Nonnull
        EvaluatorGroup evaluatorGroup,
        TerrainProvider heightReferenceSurface
    ) {

        // The evaluator is built through the group's callback so that the group can cache and
        // share it for the same route and surface.
        return (MotionEvaluator1<Cartographic>)evaluatorGroup.createEvaluator(
                new EvaluatorGroup.Callback1<MotionEvaluator1<Cartographic>, TerrainProvider>(this, "createCartographicEvaluator", new Class[] { EvaluatorGroup.class, TerrainProvider.class }) {
                    @Override
                    public MotionEvaluator1<Cartographic> invoke(EvaluatorGroup innerEvaluatorGroup,
                                                                 TerrainProvider innerHeightReferenceSurface) {
                        return PropagatedRoute.this.createCartographicEvaluator(innerEvaluatorGroup, innerHeightReferenceSurface);
                    }
                },
                heightReferenceSurface);
    }

    @Nonnull
    private MotionEvaluator1<Cartographic> createCartographicEvaluator(
            @Nonnull
            EvaluatorGroup evaluatorGroup,
            TerrainProvider heightReferenceSurface
    ) {

        // The evaluator is given the computed start time, so it works from the start whichever
        // epoch this route stores.
        return new Evaluator(evaluatorGroup, this.getStart(), m_segments, heightReferenceSurface);
    }

    /**
     * The epoch of the route; its start if {@link #m_epochIsStart} is true, otherwise its stop.
     */
    @Nonnull
    private JulianDate m_start = new JulianDate();
    private boolean m_epochIsStart;
    private List<ParametricRouteSegment> m_segments;
    private List<ProcedureConfigurationResult> m_procedureResults;
    private List<ConnectionConfigurationResult> m_connectionResults;

    /**
     * The central body on which the route is defined.
     */
    private CentralBody m_centralBody;

    private static final class Evaluator extends MotionEvaluator1<Cartographic> {

        /**
         * Initializes a new instance.
         * @param evaluatorGroup The evaluator group in which to create the evaluator.
         * @param start The start time of the route.
         * @param segments The segments of the route.
         * @param heightReferenceSurface The surface relative to which the height of the route is defined.
         */
        public Evaluator(
                @Nonnull
                EvaluatorGroup evaluatorGroup,
                @Nonnull
                JulianDate start,
                List<ParametricRouteSegment> segments,
                TerrainProvider heightReferenceSurface
        ) {

            super(evaluatorGroup);

            m_start = start;
            m_segments = segments;
            Duration total = new Duration();
            m_transitions = new ArrayList<Duration>();
            // m_transitions holds the cumulative end time of each segment. For segments of 60 s,
            // 30 s and 90 s it holds 60 s, 90 s and 180 s.
            for (ParametricRouteSegment a : segments) {
                total = Duration.add(total, a.getProfileGeometry().getTotalTime());
                m_transitions.add(total);
            }
            // Availability runs from the start to the start plus the total time; times outside it
            // still evaluate, clamped as in evaluate().
            m_availability = new TimeIntervalCollection(new TimeInterval(start, start.add(total)));
            m_heightReferenceSurface = heightReferenceSurface;
        }

        /**
         * Initializes a new instance that is an exact copy of this instance.
         * @param source The existing instance to copy.
         * @param context The <see cref="CopyContext"/> that tracks the copy operation and manages instance remapping.
         */
        private Evaluator(
                @Nonnull
                Evaluator source,
                @Nonnull
                CopyContext context
        ) {
            super(source, context);

            m_availability = context.<TimeIntervalCollection>updateReference(source.m_availability);
            m_start = source.m_start;
            m_segments = new ArrayList<ParametricRouteSegment>(source.m_segments);
            m_heightReferenceSurface = context.<TerrainProvider>updateReference(source.m_heightReferenceSurface);
            // The copy gets its own list, and its segments are remapped one by one.
            EvaluatorHelper.<ParametricRouteSegment>updateCollectionReferences(m_segments, context);
            m_transitions = context.<ArrayList<Duration>>updateReference(source.m_transitions);
        }

        /**
         * Updates an <see cref="Evaluator"/> created by the {@link Evaluator#clone(CopyContext)} method to restore all of
         * its references to counterpart Evaluators or {@link DefinitionalObject DefinitionalObjects} already created and registered
         * in the target {@link EvaluatorGroup}. Cloned Evaluators reference instances which may not have been allocated
         * at the time the cloning takes place. Fill these references later by calling the
         * Evaluator.updateEvaluatorReferences method from a remapping callback or operation that guarantees the target group contains
         * all the necessary objects.
         * @param context The {@link CopyContext} that tracks the copy operation and manages instance remapping.
         */
        @Override
        public void updateEvaluatorReferences(CopyContext context) {
        }

        /**
         * Creates a new object that is a copy of the current instance.
         * @param context The {@link CopyContext} that tracks the copy operation and manages instance remapping.
         * @returns A new object that is a copy of this instance.
         */
        @Override
        public Object clone(CopyContext context) {

            return new Evaluator(this, context);
        }

        /**
         * Releases resources associated with the {@link Evaluator}.
         * @param disposing
         *          When true, indicates that the {@link Evaluator#dispose()} method was explicitly called and both
         *          managed and unmanaged resources should be disposed. When false, indicates that the
         *          {@link #dispose()} method was called by the runtime from inside the finalizer and only unmanaged
         *          resources should be disposed.
         */
        @Override
        protected void dispose(boolean disposing) {
        }

        /**
         * Compute an envelope of availability for this <see cref="Evaluator"/>
         * that describes what time intervals, if any, it has data for.
         * @param interval The interval for which to return availability intervals.
         * @returns A collection of {@link TimeInterval}s describing when this evaluator
         * has data available.
         */
        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection interval) {

            return m_availability.intersect(interval);
        }

        /**
         * Determines whether the {@link MotionEvaluator} has a valid value for a specific time.
         * @param time The time to test, expressed as a {@link JulianDate}.
         * @returns true if <paramref name="time"/> represents a valid time at which to compute an evaluation; otherwise, false.
         */
        @Override
        public boolean isAvailable(@Nonnull JulianDate time) {

            return m_availability.contains(time);
        }

        /**
         * Gets a value indicating whether this evaluator is time-varying or a constant.
         * If an evaluator is time-varying, the value it returns may change over time.
         */
        @Override
        public boolean getIsTimeVarying() {

            // The evaluator reports itself as time-varying, since the value it computes depends
            // on the time.
            return true;
        }

        /**
         * Gets a value indicating whether the {@link MotionEvaluator} object supports concurrent execution and can safely be used from multiple threads.
         */
        @Override
        public boolean getIsThreadSafe() {

            return true;
        }

        /**
         * Evaluates this function at the specified time.
         * @param time The time at which to evaluate this function, as a {@link JulianDate}.
         * @return The position along the route at the specified time.
         */
        @Nonnull
        @Override
        public Cartographic evaluate(@Nonnull JulianDate time) {

            Duration timeFromStart = time.subtract(m_start);
            // A negative result from binarySearch encodes an insertion point p as -(p+1); ~ind
            // recovers p, the index of the first end time after timeFromStart.
            int ind = Collections.binarySearch(m_transitions, timeFromStart);
            if (ind < 0) {
                ind = Math.max(~ind, 0);
            }

            // An index of 0 means the time lies within or before the first segment. Times before
            // the start give a negative elapsed time to segment 0.
            if (ind == 0) // before
            {
                return evaluateRoute(timeFromStart, m_segments.get(0));
            } else if (ind < m_segments.size()) {
                // The time into segment ind is measured from the end of segment ind-1. With end
                // times of 60 s and 90 s, a time of 75 s gives 15 s into segment 1.
                Duration timeToEvaluate = Duration.subtract(timeFromStart, m_transitions.get(ind - 1));
                // Within the segment's own length the time is used directly. A longer time falls
                // through to the start of the next segment, or to the end case below for the last
                // segment.
                if (Duration.lessThanOrEqual(timeToEvaluate, m_segments.get(ind).getProfileGeometry().getTotalTime())) {
                    return evaluateRoute(timeToEvaluate, m_segments.get(ind));
                } else // in between terms
                {
                    if (ind < m_segments.size() - 1) {
                        return evaluateRoute(new Duration(), m_segments.get(ind + 1));
                    }
                }
            }

            // all the way to the end
            if (m_transitions.size() > 1) {
                return evaluateRoute(Duration.subtract(timeFromStart, m_transitions.get(m_transitions.size() - 2)), m_segments.get(m_segments.size() - 1));
            }
            return evaluateRoute(timeFromStart, m_segments.get(m_segments.size() - 1));
        }

        /**
         * Evaluates the function at the specified time. Only the value itself is provided,
         * whatever the requested order.
         * @param time The time for which the evaluation should be computed, as a {@link JulianDate}.
         * @param order The requested differential depth.
         * @return An object instance that represents the evaluation at {@code time}.
         */
        @Nonnull
        @Override
        public Motion1<Cartographic> evaluate(@Nonnull JulianDate time, int order) {

            // Only the value is supplied, whatever order is asked for.
            return new Motion1<Cartographic>(new Cartographic[] { evaluate(time) });
        }

        @Nonnull
        private final Cartographic evaluateRoute(@Nonnull Duration segmentTimeElapsed, ParametricRouteSegment segment) {

            // The profile turns elapsed time into distance along the surface, and that distance
            // places the point on the surface path.
            double dist = segment.getProfileGeometry().getSurfaceMotion(segmentTimeElapsed);

            Cartographic result = segment.getSurfaceGeometry().traverseSurface(dist);
            // Height is taken from the segment relative to the given reference surface, not from
            // the surface traversal result.
            double height = segment.getHeight(segmentTimeElapsed, 0, m_heightReferenceSurface).getValue();
            return new Cartographic(result.getLongitude(), result.getLatitude(), height);
        }

        @Nonnull
        private JulianDate m_start = new JulianDate();
        @Nonnull
        private TimeIntervalCollection m_availability;
        private List<ParametricRouteSegment> m_segments;
        private ArrayList<Duration> m_transitions;
        private TerrainProvider m_heightReferenceSurface;
    }
}
