// Stand-in for the absent core library's type agi.foundation.time.TimeInterval: only the members this library calls.
package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A closed span of time from a start to a stop date. A stop before the start makes an empty interval.
 */
public class TimeInterval {
    private final JulianDate m_start;
    private final JulianDate m_stop;

    /** Initializes the interval [start, stop]. */
    public TimeInterval(@Nonnull JulianDate start, @Nonnull JulianDate stop) {
        m_start = start;
        m_stop = stop;
    }

    @Nonnull
    public JulianDate getStart() {
        return m_start;
    }

    @Nonnull
    public JulianDate getStop() {
        return m_stop;
    }

    /** Returns true if the date lies in the interval, its ends included. */
    public boolean contains(@Nonnull JulianDate date) {
        return m_start.compareTo(date) <= 0 && date.compareTo(m_stop) <= 0;
    }

    /** Returns the span from start to stop. */
    @Nonnull
    public Duration toDuration() {
        return m_stop.subtract(m_start);
    }

    boolean isEmpty() {
        return m_start.compareTo(m_stop) > 0;
    }
}
