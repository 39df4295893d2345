// Stand-in for the absent core library's type agi.foundation.time.TimeIntervalCollection1: only the members this library calls.
package agi.foundation.time;

import agi.foundation.compatibility.Converter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * A set of disjoint closed intervals in time order, each carrying a piece of data.
 *
 * @param <T> The type of the data.
 */
public class TimeIntervalCollection1<T> {
    private final List<TimeInterval1<T>> m_intervals;

    /** Initializes a collection holding one interval (none if the interval is empty). */
    public TimeIntervalCollection1(@Nonnull TimeInterval1<T> interval) {
        this(interval.isEmpty() ? Collections.<TimeInterval1<T>>emptyList() : Collections.singletonList(interval));
    }

    private TimeIntervalCollection1(@Nonnull List<TimeInterval1<T>> sortedDisjointIntervals) {
        m_intervals = new ArrayList<TimeInterval1<T>>(sortedDisjointIntervals);
    }

    /** Returns true if any interval contains the date. */
    public boolean contains(@Nonnull JulianDate date) {
        return TimeIntervalCollection.indexOf(m_intervals, date) >= 0;
    }

    /** Returns the same intervals without their data. */
    @Nonnull
    public TimeIntervalCollection removeData() {
        return new TimeIntervalCollection(new ArrayList<TimeInterval>(m_intervals));
    }

    /** Returns the same intervals with each piece of data converted. */
    @Nonnull
    public <U> TimeIntervalCollection1<U> convertData(@Nonnull Converter<T, U> converter) {
        List<TimeInterval1<U>> converted = new ArrayList<TimeInterval1<U>>(m_intervals.size());
        for (TimeInterval1<T> interval : m_intervals) {
            converted.add(new TimeInterval1<U>(interval.getStart(), interval.getStop(), converter.invoke(interval.getData())));
        }
        return new TimeIntervalCollection1<U>(converted);
    }
}
