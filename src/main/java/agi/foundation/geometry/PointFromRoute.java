/*
 * Gives a point whose position at a time comes from walking a list of route segments laid end to
 * end in time. The definition holds an epoch, a flag saying whether that epoch is the start or the
 * end of the route, a frame and the segments. Its evaluator copies the segment list and sums each
 * segment's profile time into cumulative end durations, from which it derives the start time and
 * the one interval over which the point is defined in the frame. Evaluation subtracts the start
 * time, picks the first segment whose cumulative end exceeds the elapsed time, and has that
 * segment traverse at its own local time.
 */
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval1;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A route-based definition of translation derived from a series of parametric route segments traversed over a fixed period of time.
 */
@Deprecated
@Internal
public final class PointFromRoute extends Point {

	/**
	 * Stores the arguments as given, with no null checks; the list is not copied here, only later
	 * by the evaluator.
	 */
	@Deprecated
	@Internal
	public PointFromRoute( @Nonnull JulianDate epoch, boolean epochIsSegmentStart, ReferenceFrame fixedFrame, List<ParametricRouteSegment> segments ) {
		m_segments = segments;
		m_fixedFrame = fixedFrame;
		m_epoch = epoch;
		m_epochIsStart = epochIsSegmentStart;
	}

	private PointFromRoute( @Nonnull PointFromRoute point, @Nonnull CopyContext copyContext ) {
		super( point, copyContext);

		// The segment list and frame go through the copy context, while the epoch and flag are
		// carried over directly.
		m_segments = copyContext.<List<ParametricRouteSegment>>updateReference( point.m_segments);
		m_fixedFrame = copyContext.<ReferenceFrame>updateReference( point.m_fixedFrame);
		m_epoch = point.m_epoch;
		m_epochIsStart = point.m_epochIsStart;
	}

	/**
	 * Call this method to create a copy of this instance.
	 */
	@Override
	public Object clone( @Nonnull CopyContext copyContext ) {
		return new PointFromRoute( this, copyContext );
	}
	
	/**
	 * Matches only another PointFromRoute whose flag, epoch and frame match by definition and
	 * whose segment collection matches item by item.
	 */
	@Override
	protected final boolean checkForSameDefinition( Point point )
	{
	    PointFromRoute obj = point instanceof PointFromRoute ? (PointFromRoute) point : null;
	    return obj != null &&
	           areSameDefinition( m_epochIsStart, obj.m_epochIsStart ) &&	           
	           areSameDefinition( m_epoch, obj.m_epoch ) &&
	           areSameDefinition( m_fixedFrame, obj.m_fixedFrame ) &&
	           areSameDefinition( m_epochIsStart, obj.m_epochIsStart ) &&
	           collectionItemsAreSameDefinition(m_segments, obj.m_segments);
	}


	/// <summary>
	/// Compute the definition hash code from the current property values.
	/// </summary>
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
	    // Mixes a fixed seed with the base hash and the hash of each stored field, so definitions
	    // that compare the same also hash the same.
	    return HashCode.combine( -1478760941, super.computeCurrentDefinitionHashCode(), 
	    		getCollectionHashCode(m_segments),
	    		DefinitionalObject.getDefinitionHashCode(m_fixedFrame),
	    		DefinitionalObject.getDefinitionHashCode( m_epoch ),
	    		DefinitionalObject.getDefinitionHashCode( m_epochIsStart ) );
	}

	/// <summary>
	/// Enumerates the dependencies of this object.
	/// </summary>
	/// <param name="enumerator">The dependency enumerator.</param>
	@Override
	public void enumerateDependencies( DependencyEnumerator enumerator )
	{
	    super.enumerateDependencies( enumerator );

	    // The epoch and flag are not enumerated as dependencies; only the frame and the segments
	    // are.
	    enumerator.enumerate(m_fixedFrame);
	    enumerator.enumerateCollection(m_segments);
	}

	/**
	 Creates an evaluator for the specified point.

	 @param group The evaluator group to which the new evaluator should be added.
	 @return nonNull The new evaluator.
	 */
	@Override
	public PointEvaluator getEvaluator( EvaluatorGroup group ) {
		return group.createEvaluator(
			new EvaluatorGroup.Callback0<PointEvaluator>(this, "createEvaluator", EvaluatorGroup.class) {			
				@Override
				public PointEvaluator invoke(EvaluatorGroup group) {
					return createEvaluator( group );
				}
			});
	}

	/**
	 Creates an evaluator for this component.

	 @param group nonNull The evaluator group to which the new evaluator should be added.
	 @return nonNull The new evaluator.
	 */
	@Nonnull
	private PointEvaluator createEvaluator( @Nonnull EvaluatorGroup group ) {
		// Passes the current field values; the evaluator takes its own copy of the segment list,
		// so adding or removing segments later does not reach it.
		return new Evaluator( group, m_epoch, m_epochIsStart, m_segments, m_fixedFrame );
	}

	@Nonnull
	private JulianDate m_epoch = new JulianDate();
	private boolean m_epochIsStart;
	private List<ParametricRouteSegment> m_segments;
	private ReferenceFrame m_fixedFrame;

	private static class Evaluator extends PointEvaluator {
		public Evaluator( @Nonnull EvaluatorGroup group, @Nonnull JulianDate epoch, boolean epochIsSegmentStart, @Nonnull List<ParametricRouteSegment> segments, ReferenceFrame fixedFrame ) {
			super( group );
			
			// Shallow copy: the evaluator keeps its own list, but the segment objects are shared
			// with the caller.
			m_segments = new ArrayList<ParametricRouteSegment>(segments);
			
			// Also fills m_transitions, which evaluate depends on, so this call must come before
			// any evaluation.
			Duration traversalTime = configureTransitionTimes( segments );

			// Example: segments totalling 600 s and an epoch of 12:00 give a defined interval of
			// 12:00 to 12:10 when the flag is set, or 11:50 to 12:00 otherwise, with the epoch
			// then marking the route's end.
			if ( epochIsSegmentStart ) {
				m_start = epoch;
				JulianDate stop = m_start.add( traversalTime );
				m_definedInIntervals = new TimeIntervalCollection1<ReferenceFrame>( new TimeInterval1<ReferenceFrame>( m_start, stop, fixedFrame ) );
			} else {
				m_start = epoch.subtract( traversalTime );
				m_definedInIntervals = new TimeIntervalCollection1<ReferenceFrame>( new TimeInterval1<ReferenceFrame>( m_start, epoch, fixedFrame ) );				
			} 
		}

		private Evaluator( @Nonnull Evaluator evaluator, @Nonnull CopyContext copyContext ) {
			super( evaluator, copyContext );

			m_start = evaluator.m_start;
			m_definedInIntervals = copyContext.<TimeIntervalCollection1<ReferenceFrame>>updateReference( evaluator.m_definedInIntervals );
			// Copies the list, then swaps each segment reference for its copy-context counterpart.
			m_segments = new ArrayList<ParametricRouteSegment>(evaluator.m_segments);
			EvaluatorHelper.updateCollectionReferences(m_segments, copyContext);
			m_transitions = copyContext.<List<Duration>>updateReference( evaluator.m_transitions );
		}
		
		@Override
		public void updateEvaluatorReferences(CopyContext copyContext) {
		}

		@Override
		public Object clone(CopyContext copyContext) {
			return new Evaluator( this, copyContext );
		}

		@Override
		protected void dispose( boolean isDisposing ) {
		}

		@Override
		public TimeIntervalCollection getAvailabilityIntervals( TimeIntervalCollection in ) {
			// Strips the frame data from the defined interval and intersects the result with the
			// requested intervals.
			return m_definedInIntervals.removeData().intersect( in );
		}

		@Override
		public boolean isAvailable( @Nonnull JulianDate time ) {
			return m_definedInIntervals.contains( time );
		}
		
		@Override
		public boolean getIsTimeVarying() {
			return true;
		}

		@Override
		public boolean getIsThreadSafe() {
			return false;
		}

		/**
		 * Builds cumulative end durations: segment times of 100, 200 and 50 s give transitions of
		 * 100, 300 and 350 s, and 350 s is returned. An empty list returns zero and leaves the
		 * transitions empty.
		 */
		@Nonnull
		private final Duration configureTransitionTimes( List<ParametricRouteSegment> segments )
		{
		    m_transitions = new ArrayList<Duration>();
		    Duration runningTotal = new Duration( 0, 0.0 );
		    for ( int i = 0; i < segments.size(); i++ )
		    {
		        runningTotal = Duration.add( runningTotal, segments.get(i).getProfileGeometry().getTotalTime() );
		        m_transitions.add( runningTotal );
		    }

		    return runningTotal;
		}

		@Override
		@Nonnull
		public Motion1<Cartesian> evaluate(@Nonnull JulianDate time, int derivativeOrder) {
		    // Example with transitions 100, 300, 350 s: an elapsed time of 150 s is not below 100,
		    // so lastStartTime becomes 100; it is below 300, so segment 1 is traversed at 50 s.
		    Duration timeSinceStart = time.subtract( m_start );
		    Duration lastStartTime = new Duration();
		    for ( int i = 0; i < m_transitions.size(); i++ )
		    {
		        // The comparison is strict, so a time exactly on a transition is handled by the
		        // next segment, at local time zero.
		        if ( Duration.lessThan( timeSinceStart, m_transitions.get(i) ) )
		        {
		            return m_segments.get(i).traverseFixed(
		                Duration.subtract(timeSinceStart, lastStartTime),
		                derivativeOrder);
		        }
		        lastStartTime = m_transitions.get(i);
		    }

		    // Reached when the elapsed time is at or past the total, or before the start; an empty
		    // segment list makes this index -1, and the call throws.
		    ParametricRouteSegment segment = m_segments.get(m_segments.size() - 1);

		    // The last segment is timed from the end of the one before it: at 400 s with the
		    // transitions above, it is traversed at 400 - 300 = 100 s, past its 50 s length. A
		    // single segment uses the elapsed time directly.
		    if( m_transitions.size() > 1 )
		        return segment.traverseFixed(Duration.subtract(timeSinceStart, m_transitions.get(m_transitions.size() - 2)), derivativeOrder);
		    return segment.traverseFixed(timeSinceStart, derivativeOrder);
		}

		@Override
		public TimeIntervalCollection1<ReferenceFrame> getDefinedInIntervals() {
			return m_definedInIntervals;
		}

		@Nonnull
		private JulianDate m_start = new JulianDate();
		private List<ParametricRouteSegment> m_segments;

		@Nonnull
		private TimeIntervalCollection1<ReferenceFrame> m_definedInIntervals;
		
		/**
		 * Cumulative end duration of each segment, in segment order, filled by
		 * configureTransitionTimes.
		 */
		private List<Duration> m_transitions;
	}
}
