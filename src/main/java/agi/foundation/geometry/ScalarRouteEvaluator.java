package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion1;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.routedesign.advanced.ParametricRouteSegment;
import agi.foundation.time.Duration;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeInterval;
import agi.foundation.time.TimeIntervalCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public abstract class ScalarRouteEvaluator extends ScalarEvaluator {

	/**
	 * The segment list is kept by reference. The epoch is always the start of the traversal here.
	 */
	protected ScalarRouteEvaluator(@Nonnull EvaluatorGroup group, @Nonnull JulianDate epoch, @Nonnull List<ParametricRouteSegment> segments) {
		super(group);
		
		m_start = epoch;
		m_segments = segments;
		
		Duration traversalTime = new Duration();
		
		// Entries are cumulative end times. For segments of 10 s, 20 s and 5 s, the entries are
		// 10, 30 and 35.
		m_transitions = new ArrayList<Duration>();
	    for (ParametricRouteSegment s : segments) {
	    	traversalTime = Duration.add(traversalTime, s.getProfileGeometry().getTotalTime());
	        m_transitions.add(traversalTime);
	    }

	    // Availability runs from the epoch to the epoch plus the summed segment times.
	    m_availability = new TimeIntervalCollection(new TimeInterval(epoch, epoch.add(traversalTime)));
	}

	protected ScalarRouteEvaluator(@Nonnull ScalarRouteEvaluator evaluator, @Nonnull CopyContext copyContext) {
		super(evaluator, copyContext);

		m_availability = copyContext.<TimeIntervalCollection>updateReference(evaluator.m_availability);
		m_start = evaluator.m_start;
		m_segments = new ArrayList<ParametricRouteSegment>(copyContext.<List<ParametricRouteSegment>>updateReference(evaluator.m_segments));
		// The copied list's segments are remapped through the copy context.
		EvaluatorHelper.updateCollectionReferences(m_segments, copyContext);
		m_transitions = copyContext.<ArrayList<Duration>>updateReference(evaluator.m_transitions);
	}

	@Override
	public void updateEvaluatorReferences(CopyContext copyContext)
	{
	}

	@Override
	protected void dispose(boolean disposing)
	{		
	}

	@Override
	public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection intervals) {
		return m_availability.intersect(intervals);
	}

	@Override
	public boolean isAvailable(@Nonnull JulianDate time) {
		return m_availability.contains(time);
	}

	@Override
	public boolean getIsTimeVarying() {
		return true;
	}

	@Override
	public boolean getIsThreadSafe() {
		return true;
	}

	@Override
	public Double evaluate(@Nonnull JulianDate time) {
		Duration timeSinceStart = time.subtract(m_start);

		// An exact match at index i is the end of segment i, so a boundary time evaluates the
		// ending segment at its full length. With transitions 10, 30 and 35, 30 s gives segment 1
		// at 20 s.
		int segmentTransitionIndex = Collections.binarySearch(m_transitions, timeSinceStart);
		if (segmentTransitionIndex < 0) {
			//the time since start is between two transition times,
			//so the insertion point (bitwise complement) is the
			//segment that contains it.
			segmentTransitionIndex = Math.max(~segmentTransitionIndex, 0);
		}

		if (segmentTransitionIndex == 0) {
			//First segment.
			return evaluateRoute(timeSinceStart, m_segments.get(0));
		}
		else if (segmentTransitionIndex < m_segments.size()) {
			Duration startTimeOfThisSegment = m_transitions.get(segmentTransitionIndex - 1);

			Duration timeInSegment = Duration.subtract(timeSinceStart, startTimeOfThisSegment);

			if (Duration.lessThanOrEqual(timeInSegment, m_segments.get(segmentTransitionIndex).getProfileGeometry().getTotalTime())) {
				return evaluateRoute(timeInSegment, m_segments.get(segmentTransitionIndex));
			}

			// If the time overruns this segment's own length, the next segment is evaluated at its
			// start.
			if (segmentTransitionIndex < m_segments.size() - 1) {
				return evaluateRoute(new Duration(), m_segments.get(segmentTransitionIndex + 1));
			}
		}

		//Past the end of the route: evaluate the last segment relative
		//to the end of the second to last segment, if there is one.
		if (m_transitions.size() > 1) {
			return evaluateRoute(Duration.subtract(timeSinceStart,
				m_transitions.get(m_transitions.size() - 2)), m_segments.get(m_segments.size() - 1));
		}
		return evaluateRoute(timeSinceStart, m_segments.get(m_segments.size() - 1));
	}

	/**
	 * This uses the same segment lookup as the scalar overload above, and the two must stay in
	 * step.
	 */
	@Override
	@Nonnull
	public Motion1<Double> evaluate(@Nonnull JulianDate time, int derivativeOrder) {
	    Duration timeSinceStart = time.subtract(m_start);

	    int segmentTransitionIndex = Collections.binarySearch(m_transitions, timeSinceStart);
	    if (segmentTransitionIndex < 0) {
	        //the time since start is between two transition times,
	        //so the insertion point (bitwise complement) is the
	        //segment that contains it.
	        segmentTransitionIndex = Math.max(~segmentTransitionIndex, 0);
	    }

	    if (segmentTransitionIndex == 0) {
	        //First segment.
	        return evaluateRoute(timeSinceStart, m_segments.get(0), derivativeOrder);
	    }
	    else if (segmentTransitionIndex < m_segments.size()) {
	        Duration startTimeOfThisSegment = m_transitions.get(segmentTransitionIndex - 1);

	        Duration timeInSegment = Duration.subtract(timeSinceStart, startTimeOfThisSegment);

	        if (Duration.lessThanOrEqual(timeInSegment, m_segments.get(segmentTransitionIndex).getProfileGeometry().getTotalTime())) {
	            return evaluateRoute(timeInSegment, m_segments.get(segmentTransitionIndex), derivativeOrder);
	        }

	        if (segmentTransitionIndex < m_segments.size() - 1) {
	            return evaluateRoute(new Duration(), m_segments.get(segmentTransitionIndex + 1), derivativeOrder);
	        }
	    }

	    //Past the end of the route: evaluate the last segment relative
	    //to the end of the second to last segment, if there is one.
	    if (m_transitions.size() > 1) {
	        return evaluateRoute(Duration.subtract(timeSinceStart, m_transitions.get(m_transitions.size() - 2)), m_segments.get(m_segments.size() - 1), derivativeOrder);
	    }
	    return evaluateRoute(timeSinceStart, m_segments.get(m_segments.size() - 1), derivativeOrder);
	}



	/**
	 * Subclasses map a time within one segment to the scalar and its derivatives.
	 */
	@Nonnull
	public abstract Motion1<Double> evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment, int derivativeOrder);
	public abstract double evaluateRoute(@Nonnull Duration time, ParametricRouteSegment segment);


	@Nonnull
	private JulianDate m_start = new JulianDate();
	@Nonnull
	private TimeIntervalCollection m_availability;

	private List<ParametricRouteSegment> m_segments;
	/**
	 * m_transitions is a sorted collection because it is built with a "running total" of added segment times.
	 * Maintaining that invariant is the responsibility of this class.
	 */
	private ArrayList<Duration> m_transitions;
}
