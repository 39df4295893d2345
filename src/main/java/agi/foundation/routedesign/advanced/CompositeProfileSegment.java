package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Provides a profile segment that connects a series of continuous profiles at specified transition points in time. */
public class CompositeProfileSegment extends ProfileSegment
{
    /**
     * Initializes a new instance of the {@link CompositeProfileSegment} class using the specified time vector and the
     * profile vector.
     *
     * @param timeTransitions The times at which each profile changes from one to the next.
     * @param profiles        The profiles to connect.
     */
    public CompositeProfileSegment(@Nonnull final List<Duration> timeTransitions, @Nonnull final List<ProfileSegment> profiles)
    {
        // Both lists are required; a null for either throws before any field is set.
        if (timeTransitions == null)
        {
            throw new ArgumentNullException("timeTransitions"); //$NON-NLS-1$
        }

        if (profiles == null)
        {
            throw new ArgumentNullException("profiles"); //$NON-NLS-1$
        }

        // The caller's lists are stored as given, not copied, so later changes to them show up
        // here. Every lookup reads element 0 of both lists, so they must not be empty. Each
        // transition is the cumulative end time of the profile at the same index, and the last one
        // is the total time.
        m_profiles = profiles;
        m_timeTransitions = timeTransitions;
    }

    /**
     * Initializes a new instance of the {@link CompositeProfileSegment} class using two profiles and a transition time.
     *
     * @param first          The first profile of the pair to connect.
     * @param timeTransition The time at which the first profile in the pair becomes the second profile in the pair.
     *                       Warning: timeTransition must be less than the total time of the first profile.
     * @param second         The second profile of the connected pair.
     */
    public CompositeProfileSegment(final ProfileSegment first, @Nonnull final Duration timeTransition, final ProfileSegment second)
    {
        // A transition equal to the first profile's total time is allowed; only a later one
        // throws.
        if (Duration.greaterThan(timeTransition, first.getTotalTime()))
        {
            throw new IllegalStateException(Localization.getProfileNotLongEnough());
        }

        // The result is a two-profile composite that keeps the same layout as the list
        // constructor.
        final List<ProfileSegment> profiles = new ArrayList<ProfileSegment>();
        profiles.add(first);
        profiles.add(second);
        m_profiles = profiles;

        final List<Duration> timeTransitions = new ArrayList<Duration>();
        timeTransitions.add(timeTransition);
        // The second entry is the end of the composite. For example, a transition at 60 s and a
        // second profile lasting 40 s give transitions [60 s, 100 s] and a total time of 100 s.
        timeTransitions.add(Duration.add(timeTransition, second.getTotalTime()));
        m_timeTransitions = timeTransitions;
    }

    ///#cond INTERNAL
    /**
     * Initializes a new instance of the {@link CompositeProfileSegment} class when cloning.
     *
     * @param original The original instance that's being cloned.
     * @param context  An object that must be passed to clone when cloning an object.
     */
    protected CompositeProfileSegment(@Nonnull final CompositeProfileSegment original, @Nonnull final CopyContext context)
    {
        super(original, context);

        // The lists are new, so edits to the clone's lists do not reach the original. Profile
        // references are remapped through the copy context, while durations are copied as they
        // are.
        m_profiles = new ArrayList<ProfileSegment>(original.m_profiles);
        EvaluatorHelper.updateCollectionReferences(m_profiles, context);
        m_timeTransitions = new ArrayList<Duration>(original.m_timeTransitions);
    }

    ///#endcond

    /**
     * Creates a deep copy of the {@link ProfileSegment}.
     *
     * @param context An object that must be passed to clone when cloning an object.
     * @return The copy of the {@link ProfileSegment}.
     */
    public Object clone(final CopyContext context)
    {
        return new CompositeProfileSegment(this, context);
    }

    /*
     * internal method. Tests whether the segment has the same definition as another segment.
     *
     * The specific segment to test against.
     * True if the segment has the same definition as the other segment.
     */
    ///#cond DEVELOPER
    @Override
    protected final boolean checkForSameDefinition(final ProfileSegment other)
    {
        // Profiles and transition times must both match item by item. The typed overload then adds
        // an exact-class check.
        final CompositeProfileSegment compositeOther = (other instanceof CompositeProfileSegment ? (CompositeProfileSegment)other : null);
        return compositeOther != null &&
            DefinitionalObject.collectionItemsAreSameDefinition(this.m_profiles, compositeOther.m_profiles) &&
            DefinitionalObject.collectionItemsAreSameDefinition(this.m_timeTransitions, compositeOther.m_timeTransitions) &&
            checkForSameDefinition(compositeOther);
    }

    ///#endcond

    /*
     * internal method. Tests whether the segment has the same definition as another segment.
     *
     * @param other The specific segment to test against.
     *
     * @return True if the segment has the same definition as the other segment; otherwise false.
     */
    ///#cond DEVELOPER
    protected boolean checkForSameDefinition(final CompositeProfileSegment other)
    {
        // This requires an exact class match, so a subclass must override it to compare as equal
        // to anything.
        return other != null && other.getClass() == CompositeProfileSegment.class;
    }

    ///#endcond

    /*
     * internal method. Computes the hash code of the segment in its current state, excluding the hash codes of references
     * to other properties of this segment.
     *
     * An initialized value on which to build the hash code.
     *
     * @return The hash code.
     */
    ///#cond DEVELOPER
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // The constant seed separates this type's hash from other segment types that hold similar
        // collections.
        return HashCode.combine(-1850445136,
            super.computeCurrentDefinitionHashCode(),
            DefinitionalObject.getCollectionHashCode(this.m_profiles),
            DefinitionalObject.getCollectionHashCode(this.m_timeTransitions));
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
        // Only the profiles are enumerated as dependencies; transition times are plain values.
        enumerator.enumerateCollection(this.m_profiles);
    }

    /**
     * Gets the height along time.
     *
     * The time at which to get the height.
     * The order of the derivative.
     * @return The height at the given time.
     */
    @Override
    @Nonnull
    public Motion1<Double> getHeight(@Nonnull final Duration time, final int derivativeOrder)
    {
        // A single-element array serves as the out parameter that receives the time local to the
        // chosen profile.
        final Duration[] remainingTimeOfChosen = {Duration.getZero()};
        final ProfileSegment chosenSegment = chooseSegment(time, remainingTimeOfChosen);

        // The chosen profile is evaluated at its own local time, not at the composite time.
        return chosenSegment.getHeight(remainingTimeOfChosen[0], derivativeOrder);
    }

    /**
     * Gets the surface distance traveled along time.
     *
     * The time at which to calculate the surface distance.
     * The order of the derivative.
     * The surface distance traveled prescribed along time.
     */
    @Override
    @Nonnull
    public Motion1<Double> getSurfaceMotion(@Nonnull final Duration time, final int derivativeOrder)
    {
        // if the time is in the first segment or there is only one segment,
        // then we don't need to modify the surface being traversed.
        if (Duration.lessThanOrEqual(time, this.m_timeTransitions.get(0)) ||
            this.m_timeTransitions.size() < 2)
        {
            // Up to the first transition, profile 0 runs on the composite clock with no offset.
            return this.m_profiles.get(0).getSurfaceMotion(time, derivativeOrder);
        }

        // For the second and following segments, we need to sum up the surface history
        // of all of the previous segments.
        double distanceSoFar = this.m_profiles.get(0).getSurfaceMotion(this.m_timeTransitions.get(0));

        // Only the middle profiles are tested here; anything past the second-to-last transition
        // falls through to the final profile.
        for (int i = 1; i < this.m_timeTransitions.size() - 1; i++)
        {
            if (Duration.lessThanOrEqual(time, this.m_timeTransitions.get(i)))
            {
                // The local time is measured from the previous transition. For example, with
                // transitions [10, 25, 40] and a time of 20, profile 1 is evaluated at 10.
                final Duration localTime = Duration.subtract(time, this.m_timeTransitions.get(i - 1));
                return RouteUtilities.addValueToMotion(this.m_profiles.get(i).getSurfaceMotion(localTime, derivativeOrder), distanceSoFar);
            }

            final Duration howMuchTimeOnThisSegment = Duration.subtract(this.m_timeTransitions.get(i),
                this.m_timeTransitions.get(i - 1));

            // A profile that is fully passed adds the distance it covers over its whole span. With
            // the same transitions and a time of 30, profile 1 contributes its distance at 15.
            distanceSoFar += this.m_profiles.get(i).getSurfaceMotion(howMuchTimeOnThisSegment);
        }

        // Times beyond the last transition are not clamped; the final profile is evaluated past
        // its own span.
        final Duration howMuchTimeOnThisSegment2 = Duration.subtract(time, this.m_timeTransitions.get(this.m_timeTransitions.size() - 2));

        return RouteUtilities.addValueToMotion(
            this.m_profiles.get(this.m_timeTransitions.size() - 1).getSurfaceMotion(howMuchTimeOnThisSegment2,
                derivativeOrder), distanceSoFar);
    }

    /** Gets the time required to complete the profile segment. */
    @Override
    @Nonnull
    public Duration getTotalTime()
    {
        // The last transition is the composite's end time.
        return this.m_timeTransitions.get(this.m_timeTransitions.size() - 1);
    }

    /** Gets the time required to reach a prescribed surface distance along the profile. */
    @Override
    @Nonnull
    public Duration getTotalTime(final double distance)
    {
        var runningTime = Duration.getZero();
        double runningSurfaceDistance = 0;
        for (var i = 0; i < this.m_profiles.size(); i++)
        {
            // On the first pass the running time is zero, so profile 0 is measured over its full
            // span up to transition 0.
            final double howMuchSurfaceDistanceOnThisSegment = this.m_profiles.get(i).getSurfaceMotion(
                Duration.subtract(this.m_timeTransitions.get(i), runningTime));
            // The comparison is strict. A distance that lands exactly on a boundary moves on to
            // the next profile.
            if (runningSurfaceDistance + howMuchSurfaceDistanceOnThisSegment > distance)
            {
                // The remaining distance is resolved within profile i, and its time is added to
                // the time spent before it.
                return Duration.add(runningTime, this.m_profiles.get(i).getTotalTime(distance - runningSurfaceDistance));
            }

            runningSurfaceDistance += howMuchSurfaceDistanceOnThisSegment;
            // The next profile's span starts where this one ended.
            runningTime = this.m_timeTransitions.get(i);
        }

        // A distance at or beyond the total covered distance returns the full duration.
        return getTotalTime();
    }

    /**
     * Gets the height reference along time.
     *
     * The time at which to get the height reference.
     * The height reference at the given time.
     */
    @Override
    public TerrainProvider getHeightReference(@Nonnull final Duration time)
    {
        final Duration[] remainingTimeOfChosen = {Duration.getZero()};
        final ProfileSegment chosenSegment = chooseSegment(time, remainingTimeOfChosen);

        return chosenSegment.getHeightReference(remainingTimeOfChosen[0]);
    }

    /**
     * Chooses which segment to use at the given time and also computes the time elapsed in that segment.
     *
     * @param time       The time at which to choose a segment.
     * @param localTime  The time elapsed in the chosen segment.  NOTE: This is an out parameter only.
     * @return The segment to use to evaluate at the given time.
     */
    private final ProfileSegment chooseSegment(@Nonnull final Duration time, @Nonnull final Duration[] localTime)
    {
        // The result value assumes that the time is not far enough along
        // to get into a subsequent segment.
        localTime[0] = time;

        // If the time is less than the first change point (or there aren't 2
        // change points), then we're in profile 0.
        if (Duration.lessThanOrEqual(time, this.m_timeTransitions.get(0)) ||
            this.m_timeTransitions.size() < 2)
        {
            return this.m_profiles.get(0);
        }

        // If the time is in the second or a later segment, we need to find
        // the segment that the time is in.
        for (var i = 1; i < this.m_timeTransitions.size() - 1; i++)
        {
            if (Duration.lessThanOrEqual(time, this.m_timeTransitions.get(i)))
            {
                // We're in segment i, i.e. In between the (i-1) and (i)
                // time transitions.
                localTime[0] = Duration.subtract(time, this.m_timeTransitions.get(i - 1));
                return this.m_profiles.get(i);
            }
        }

        // If we've gotten here, we aren't in profile 0 and we aren't
        // in any of the other time segments.  The time must be in
        // (or beyond) the final segment of this compound segment profile.
        // So just return the final segment.
        localTime[0] = Duration.subtract(time, this.m_timeTransitions.get(this.m_timeTransitions.size() - 2));
        // The last profile is chosen by the transition count, so there must be at least as many
        // profiles as transitions.
        return this.m_profiles.get(this.m_timeTransitions.size() - 1);
    }

    /** Gets the profiles that make up the compound profile. */
    @Nonnull
    private List<ProfileSegment> m_profiles;

    /** Gets the times at which one profile transitions into the next. */
    @Nonnull
    private List<Duration> m_timeTransitions;
}
