// Stand-in for the absent core library's type agi.foundation.time.TimeIntervalCollection: only the members this library calls.
package agi.foundation.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A set of times made of disjoint closed intervals, kept in time order.
 */
public class TimeIntervalCollection {
    private final List<TimeInterval> m_intervals;

    /** Initializes a collection holding one interval (none if the interval is empty). */
    public TimeIntervalCollection(@Nonnull TimeInterval interval) {
        this(interval.isEmpty() ? Collections.<TimeInterval>emptyList() : Collections.singletonList(interval));
    }

    /** Initializes a collection from intervals that are already disjoint, non-empty and in time order. */
    TimeIntervalCollection(@Nonnull List<TimeInterval> sortedDisjointIntervals) {
        m_intervals = new ArrayList<TimeInterval>(sortedDisjointIntervals);
    }

    /** Returns true if any interval contains the date. */
    public boolean contains(@Nonnull JulianDate date) {
        return indexOf(m_intervals, date) >= 0;
    }

    /**
     * Returns the times that lie both in this collection and in the other. A null collection
     * places no restriction, so the result is then a copy of this collection.
     */
    @Nonnull
    public TimeIntervalCollection intersect(@Nullable TimeIntervalCollection other) {
        if (other == null) {
            return new TimeIntervalCollection(m_intervals);
        }
        return new TimeIntervalCollection(intersect(m_intervals, other.m_intervals));
    }

    /** Returns the index of the interval that contains the date, or -1. */
    static int indexOf(@Nonnull List<? extends TimeInterval> intervals, @Nonnull JulianDate date) {
        int low = 0;
        int high = intervals.size() - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            TimeInterval interval = intervals.get(middle);
            if (date.compareTo(interval.getStart()) < 0) {
                high = middle - 1;
            } else if (date.compareTo(interval.getStop()) > 0) {
                low = middle + 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    /** Intersects two time-ordered lists of disjoint intervals. */
    static List<TimeInterval> intersect(@Nonnull List<? extends TimeInterval> first,
            @Nonnull List<? extends TimeInterval> second) {
        List<TimeInterval> result = new ArrayList<TimeInterval>();
        int i = 0;
        int j = 0;
        while (i < first.size() && j < second.size()) {
            TimeInterval a = first.get(i);
            TimeInterval b = second.get(j);
            JulianDate start = later(a.getStart(), b.getStart());
            JulianDate stop = earlier(a.getStop(), b.getStop());
            if (start.compareTo(stop) <= 0) {
                result.add(new TimeInterval(start, stop));
            }
            // Move past whichever interval ends first.
            if (a.getStop().compareTo(b.getStop()) <= 0) {
                i++;
            } else {
                j++;
            }
        }
        return result;
    }

    private static JulianDate later(JulianDate first, JulianDate second) {
        return first.compareTo(second) >= 0 ? first : second;
    }

    private static JulianDate earlier(JulianDate first, JulianDate second) {
        return first.compareTo(second) <= 0 ? first : second;
    }
}
