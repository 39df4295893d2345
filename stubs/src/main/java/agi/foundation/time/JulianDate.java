// Stand-in for the absent core library's type agi.foundation.time.JulianDate: only the members this library calls.
// Simplified: a single uniform time scale (no leap seconds, no time standard conversions).
package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * An instant as a whole Julian day number plus the seconds elapsed in that day, in [0, 86400).
 */
public class JulianDate implements Comparable<JulianDate> {
    private final int m_day;
    private final double m_secondsOfDay;

    /** Initializes the instant at the start of Julian day 0. */
    public JulianDate() {
        this(0, 0.0);
    }

    /** Initializes the instant {@code secondsOfDay} seconds after the start of the given day; any seconds are normalized. */
    public JulianDate(int day, double secondsOfDay) {
        this((long) day, secondsOfDay);
    }

    private JulianDate(long day, double secondsOfDay) {
        double wholeDays = Math.floor(secondsOfDay / Duration.SECONDS_PER_DAY);
        double seconds = secondsOfDay - wholeDays * Duration.SECONDS_PER_DAY;
        long days = day + (long) wholeDays;
        if (seconds < 0.0) {
            seconds += Duration.SECONDS_PER_DAY;
            days--;
        }
        if (seconds >= Duration.SECONDS_PER_DAY) {
            seconds -= Duration.SECONDS_PER_DAY;
            days++;
            if (seconds < 0.0) {
                seconds = 0.0;
            }
        }
        m_day = Math.toIntExact(days);
        m_secondsOfDay = seconds == 0.0 ? 0.0 : seconds;
    }

    /** Returns the whole Julian day number. */
    public int getDay() {
        return m_day;
    }

    /** Returns the seconds elapsed since the start of the day, in [0, 86400). */
    public double getSecondsOfDay() {
        return m_secondsOfDay;
    }

    /** Returns this instant moved forward by the duration. */
    @Nonnull
    public JulianDate add(@Nonnull Duration duration) {
        return new JulianDate((long) m_day + duration.getDays(), m_secondsOfDay + duration.getSeconds());
    }

    /** Returns this instant moved back by the duration. */
    @Nonnull
    public JulianDate subtract(@Nonnull Duration duration) {
        return new JulianDate((long) m_day - duration.getDays(), m_secondsOfDay - duration.getSeconds());
    }

    /** Returns the span from the other instant to this one (this minus other). */
    @Nonnull
    public Duration subtract(@Nonnull JulianDate other) {
        return Duration.of((long) m_day - other.m_day, m_secondsOfDay - other.m_secondsOfDay);
    }

    /** Returns this instant moved forward by the seconds. */
    @Nonnull
    public JulianDate addSeconds(double seconds) {
        return new JulianDate((long) m_day, m_secondsOfDay + seconds);
    }

    /** Returns this instant moved back by the seconds. */
    @Nonnull
    public JulianDate subtractSeconds(double seconds) {
        return new JulianDate((long) m_day, m_secondsOfDay - seconds);
    }

    /** Returns the seconds from this instant to the other one (other minus this). */
    public double secondsDifference(@Nonnull JulianDate other) {
        return (other.m_day - (double) m_day) * Duration.SECONDS_PER_DAY + (other.m_secondsOfDay - m_secondsOfDay);
    }

    /** Returns true if the instants are at most {@code epsilon} seconds apart. */
    public boolean equalsEpsilon(@Nonnull JulianDate other, double epsilon) {
        return Math.abs(secondsDifference(other)) <= epsilon;
    }

    public static boolean greaterThan(@Nonnull JulianDate left, @Nonnull JulianDate right) {
        return left.compareTo(right) > 0;
    }

    public static boolean notEquals(JulianDate left, JulianDate right) {
        return left == null ? right != null : !left.equals(right);
    }

    @Override
    public int compareTo(@Nonnull JulianDate other) {
        if (m_day != other.m_day) {
            return m_day < other.m_day ? -1 : 1;
        }
        return m_secondsOfDay < other.m_secondsOfDay ? -1 : m_secondsOfDay > other.m_secondsOfDay ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof JulianDate)) {
            return false;
        }
        JulianDate other = (JulianDate) obj;
        return m_day == other.m_day && m_secondsOfDay == other.m_secondsOfDay;
    }

    @Override
    public int hashCode() {
        return 31 * m_day + Double.hashCode(m_secondsOfDay);
    }
}
