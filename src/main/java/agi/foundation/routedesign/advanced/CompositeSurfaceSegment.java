package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayHelper;
import agi.foundation.compatibility.CollectionsHelper;
import agi.foundation.compatibility.ListHelper;
import agi.foundation.coordinates.Cartographic;
import agi.foundation.geometry.shapes.EllipsoidComplexSurfaceCurve;
import agi.foundation.geometry.shapes.EllipsoidRhumbLine;
import agi.foundation.geometry.shapes.EllipsoidSurfaceCurve;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.internal.RouteUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/** Represents a complex shape comprised of a sequence of surface segments. */
public class CompositeSurfaceSegment extends SurfaceSegment
{
    /**
     * Initializes a new instance of the {@link CompositeSurfaceSegment} class.
     *
     * @param segments A variable length parameter list of surface segments.
     */
    public CompositeSurfaceSegment(final SurfaceSegment... segments)
    {
        // The variable-length arguments are copied into a new list before the main constructor
        // runs.
        this(new ArrayList<SurfaceSegment>(ArrayHelper.arrayAsList(segments)));
    }

    /**
     * Initializes a new instance of the {@link CompositeSurfaceSegment} class.
     *
     * @param segments An {@link Iterable} over {@link SurfaceSegment}s.
     */
    public CompositeSurfaceSegment(final Iterable<? extends SurfaceSegment> segments)
    {
        // Keep track of the distances along the surface at which
        // transitions occur.
        final List<Double> transitions = new ArrayList<Double>();

        this.m_segments = ListHelper.create(segments);
        // An empty sequence of segments throws; every accessor below reads element 0.
        if (this.m_segments.size() > 0)
        {
            double distanceSoFar = 0;

            transitions.add(distanceSoFar);
            // This holds one extra entry, so index i is the start distance of segment i and the
            // last entry is the total. For example, lengths 100, 250 and 50 give [0, 100, 350,
            // 400].
            this.m_distances = new double[this.m_segments.size() + 1];
            for (int i = 0; i < this.m_segments.size(); i++)
            {
                final SurfaceSegment segment = this.m_segments.get(i);

                this.m_distances[i] = distanceSoFar;
                // Each sub-segment's transition points are relative to that sub-segment, so they
                // are shifted by its start distance.
                transitions.addAll(ArrayHelper.arrayAsList(adjustForStart(segment.getTransitionPoints(), distanceSoFar)));

                distanceSoFar += segment.getSurfaceDistance();
            }

            this.m_distances[this.m_segments.size()] = distanceSoFar;
            // The list must be sorted before the adjacent-pair check below can find near
            // duplicates.
            Collections.sort(transitions);
            for (int i = 0; i < transitions.size() - 1; i++)
            {
                // Points closer than 1e-8 are treated as one transition.
                if (Math.abs(transitions.get(i) - transitions.get(i + 1)) < 1e-8)
                {
                    // Decrementing i recompares the same slot against its new neighbour after the
                    // removal.
                    transitions.remove(i--);
                }
            }

            this.m_transitions = CollectionsHelper.toArray(transitions, new double[0]);

            // The shape is taken from the first sub-segment only.
            setSurfaceShape(this.m_segments.get(0).getSurfaceShape());
            setSurfaceDistance(distanceSoFar);
        }
        else
        {
            // This is reached only for an empty sequence of segments.
            throw new IllegalStateException(Localization.getSegmentsCannotBeEmpty());
        }
    }

    ///#cond INTERNAL
    /**
     * Initializes a new instance of the {@link CompositeSurfaceSegment} class when cloning.
     *
     * @param original The original instance that's being cloned.
     * @param context  An object that must be passed to clone when cloning an object.
     */
    protected CompositeSurfaceSegment(@Nonnull final CompositeSurfaceSegment original, @Nonnull final CopyContext context)
    {
        super(original, context);

        // The list is new but holds the same segment objects. The arrays are copied element by
        // element, so the two instances do not share them.
        this.m_segments = new ArrayList<SurfaceSegment>(original.m_segments);
        this.m_distances = new double[original.m_distances.length];
        ArrayHelper.copy(original.m_distances, this.m_distances, original.m_distances.length);
        this.m_transitions = new double[original.m_transitions.length];
        ArrayHelper.copy(original.m_transitions, this.m_transitions, original.m_transitions.length);
    }

    ///#endcond

    /**
     * Creates a deep copy of the {@link SurfaceSegment}.
     *
     * @param context An object that must be passed to clone when cloning an object.
     * @return The copy of the {@link SurfaceSegment}.
     */
    public Object clone(final CopyContext context)
    {
        return new CompositeSurfaceSegment(this, context);
    }

    /*
     * internal method. Tests whether the segment has the same definition as another segment.
     *
     * The specific segment to test against.
     * True if the segment has the same definition as the other segment.
     */
    ///#cond DEVELOPER
    @Override
    protected final boolean checkForSameDefinition(final SurfaceSegment other)
    {
        final CompositeSurfaceSegment compositeOther = (other instanceof CompositeSurfaceSegment ? (CompositeSurfaceSegment)other : null);
        // Distances, sub-segments and transitions must all match item by item before the
        // exact-class check runs.
        return compositeOther != null &&
            DefinitionalObject.collectionItemsAreSameDefinition(ArrayHelper.arrayAsList(this.m_distances), ArrayHelper.arrayAsList(compositeOther.m_distances)) &&
            DefinitionalObject.collectionItemsAreSameDefinition(this.m_segments, compositeOther.m_segments) &&
            DefinitionalObject.collectionItemsAreSameDefinition(ArrayHelper.arrayAsList(this.m_transitions), ArrayHelper.arrayAsList(compositeOther.m_transitions)) &&
            checkForSameDefinition(compositeOther);
    }

    ///#endcond

    /*
     * internal method. Tests whether the segment has the same definition as another segment.
     *
     * @param other The specific segment to test against.
     * @return True if the segment has the same definition as the other segment; otherwise false.
     */
    ///#cond DEVELOPER
    protected boolean checkForSameDefinition(final CompositeSurfaceSegment other)
    {
        return other != null && other.getClass() == CompositeSurfaceSegment.class;
    }

    ///#endcond

    /*
     * internal method. Computes the hash code of the segment in its current state, excluding the hash codes of references
     * to other properties of this segment.
     *
     * An initialized value on which to build the hash code.
     * @return The hash code.
     */
    ///#cond DEVELOPER
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // A type-specific seed is combined with the base hash and all three collections.
        return HashCode.combine(68732,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getCollectionHashCode(this.m_segments),
            DefinitionalObject.getCollectionHashCode(ArrayHelper.arrayAsList(this.m_distances)),
            DefinitionalObject.getCollectionHashCode(ArrayHelper.arrayAsList(this.m_transitions)));
    }

    ///#endcond

    /**
     * Adds object dependencies to the enumerator.
     *
     * An object that builds a graph of object dependencies.
     */
    @Override
    public void enumerateDependencies(final DependencyEnumerator enumerator)
    {
        super.enumerateDependencies(enumerator);
        // Only sub-segments are dependencies; the distance arrays are derived from them.
        enumerator.enumerateCollection(this.m_segments);
    }

    /** Gets the sub-segments of this composite segment. */
    public final List<SurfaceSegment> getSegments()
    {
        return this.m_segments;
    }

    /**
     * Gets the heading of the segment along the distance history provided.
     *
     * The distances along the segment to get the heading at.
     * The order of the derivative.
     * @return The heading given at the provided distances.
     */
    @Override
    @Nonnull
    public Motion1<Double> getHeading(@Nonnull final Motion1<Double> distanceHistory, final int derivativeOrder)
    {
        // The segment is chosen from the distance value alone. The whole motion, including
        // derivatives, is then passed shifted by that segment's start.
        final int startingIndex = this.getIndex(distanceHistory.getValue());
        final Motion1<Double> startingDistanceHistory = RouteUtilities.addValueToMotion(distanceHistory,
            -this.m_distances[startingIndex]);

        return this.m_segments.get(startingIndex).getHeading(startingDistanceHistory, derivativeOrder);
    }

    @Override
    @Nonnull
    public Cartographic traverseSurface(final double surfaceDistance)
    {
        final int startingIndex = this.getIndex(surfaceDistance);
        // This converts the composite distance into a distance local to the chosen sub-segment.
        final double subSegmentSurfaceLocation = surfaceDistance - this.m_distances[startingIndex];
        return this.m_segments.get(startingIndex).traverseSurface(subSegmentSurfaceLocation);
    }

    /** Gets an array containing the distances at which a composite segment changes from one sub-segment to the next. */
    @Override
    public double[] getTransitionPoints()
    {
        // The internal array is returned directly, so writes to it change this segment's
        // transitions.
        return this.m_transitions;
    }

    /**
     * Gets the index.
     *
     * @param surfaceDistance The surface distance for which to determine the index.
     * @return The index.
     */
    private int getIndex(final double surfaceDistance)
    {
        // A distance exactly on a boundary maps to the earlier segment; negative distances map to
        // segment 0. With starts [0, 100, 350, 400], a distance of 100 gives 0 and 100.1 gives 1.
        for (int i = 0; i < this.m_segments.size() - 1; i++)
        {
            if (surfaceDistance <= this.m_distances[i + 1])
            {
                return i;
            }
        }

        // Distances past the end use the last segment, which then extrapolates.
        return this.m_segments.size() - 1;
    }

    /**
     * Adjusts for start.
     *
     * @param transitionPoints The transition points.
     * @param initialDistance  The start distance.
     * @return The transition points offset by the start distance.
     */
    private static double[] adjustForStart(final double[] transitionPoints, final double initialDistance)
    {
        final double[] result = new double[transitionPoints.length];

        for (int i = 0; i < transitionPoints.length; i++)
        {
            // For example, points [5, 20] with a start of 100 give [105, 120].
            result[i] = initialDistance + transitionPoints[i];
        }

        return result;
    }

    /** Gets the angle from the north at which surface traversal begins. */
    @Override
    public double getInitialHeading()
    {
        return this.m_segments.get(0).getInitialHeading();
    }

    /** Gets the final angle from the north as surface traversal ends. */
    @Override
    public double getFinalHeading()
    {
        return this.m_segments.get(this.m_segments.size() - 1).getFinalHeading();
    }

    /** Gets a Cartographic struct that describes where surface traversal begins when there is no profile. */
    @Nonnull
    @Override
    public Cartographic getInitialSurfacePoint()
    {
        return this.m_segments.get(0).getInitialSurfacePoint();
    }

    /** Gets a Cartographic struct that describes where surface traversal ends when there is no profile. */
    @Nonnull
    @Override
    public Cartographic getFinalSurfacePoint()
    {
        return this.m_segments.get(this.m_segments.size() - 1).getFinalSurfacePoint();
    }

    /**
     * Creates a surface curve to represent the connection to be made between a pre-existing point and the initial point
     * on the surface segment.
     */
    @Override
    public EllipsoidSurfaceCurve createSurfaceCurve()
    {
        final ArrayList<EllipsoidSurfaceCurve> curves = new ArrayList<EllipsoidSurfaceCurve>();
        EllipsoidSurfaceCurve segmentCurve = this.m_segments.get(0).createSurfaceCurve();
        curves.add(segmentCurve);

        for (int i = 1; i < this.m_segments.size(); i++)
        {
            final EllipsoidSurfaceCurve nextSegmentCurve = this.m_segments.get(i).createSurfaceCurve();

            // If the previous connection isn't at the same point, then
            // introduce a curve for the connection.
            if (!segmentCurve.getFinalPoint().isEquivalent(nextSegmentCurve.getInitialPoint()))
            {
                curves.add(new EllipsoidRhumbLine(nextSegmentCurve.getEllipsoid(), segmentCurve.getFinalPoint(),
                    nextSegmentCurve.getInitialPoint()));
            }

            curves.add(nextSegmentCurve);
            // The next gap check compares against the curve just added, not against any connector.
            segmentCurve = nextSegmentCurve;
        }

        return EllipsoidComplexSurfaceCurve.createCurve(
            curves.toArray(new EllipsoidSurfaceCurve[0]));
    }

    /** Gets the sub-segments of this composite segment. */
    private List<SurfaceSegment> m_segments;

    /**
     * The start distance of each sub-segment along the composite, followed by the total distance
     * as the last entry.
     */
    private double[] m_distances;

    /**
     * The sorted distances along the surface at which transitions occur, starting at zero and including the transition
     * points of each sub-segment offset by that sub-segment's starting distance.
     */
    private double[] m_transitions;
}
