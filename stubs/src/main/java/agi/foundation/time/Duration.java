// Stand-in for the absent core library's type agi.foundation.time.Duration: only the members this library calls.
package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A span of time as whole days plus seconds. The seconds always have the sign of the days (or any
 * sign when the days are zero) and a magnitude below one day, so each span has one representation.
 * Spans beyond about 5.9 million years saturate.
 */
public class Duration implements Comparable<Duration> {
    static final double SECONDS_PER_DAY = 86400.0;

    private final int m_days;
    private final double m_seconds;

    /** Initializes a zero duration. */
    public Duration() {
        this(0, 0.0);
    }

    /** Initializes a duration of {@code days} days plus {@code seconds} seconds. */
    public Duration(int days, double seconds) {
        this((long) days, seconds);
    }

    /** Normalizes; a span beyond the int range of days saturates at that range. */
    private Duration(long days, double seconds) {
        double wholeDays = seconds / SECONDS_PER_DAY;
        wholeDays = wholeDays < 0.0 ? Math.ceil(wholeDays) : Math.floor(wholeDays);
        if (Double.isInfinite(wholeDays) || Math.abs(wholeDays + days) > Integer.MAX_VALUE) {
            m_days = wholeDays + days > 0 ? Integer.MAX_VALUE : -Integer.MAX_VALUE;
            m_seconds = 0.0;
            return;
        }
        double remainder = seconds - wholeDays * SECONDS_PER_DAY;
        long totalDays = days + (long) wholeDays;
        if (totalDays > 0 && remainder < 0.0) {
            totalDays--;
            remainder += SECONDS_PER_DAY;
        } else if (totalDays < 0 && remainder > 0.0) {
            totalDays++;
            remainder -= SECONDS_PER_DAY;
        }
        if (Math.abs(remainder) >= SECONDS_PER_DAY) {
            // Rounding left a whole day in the remainder.
            totalDays += remainder > 0.0 ? 1 : -1;
            remainder = 0.0;
        }
        m_days = (int) totalDays;
        m_seconds = remainder;
    }

    /** Returns the normalized duration of {@code days} days plus {@code seconds} seconds. */
    static Duration of(long days, double seconds) {
        return new Duration(days, seconds);
    }

    /** Returns the zero duration. */
    @Nonnull
    public static Duration getZero() {
        return new Duration();
    }

    /** Returns a duration of the given number of seconds. */
    @Nonnull
    public static Duration fromSeconds(double seconds) {
        return new Duration(0, seconds);
    }

    /** Returns the whole span in seconds. */
    public double getTotalSeconds() {
        return m_days * SECONDS_PER_DAY + m_seconds;
    }

    int getDays() {
        return m_days;
    }

    double getSeconds() {
        return m_seconds;
    }

    @Nonnull
    public static Duration add(@Nonnull Duration left, @Nonnull Duration right) {
        return new Duration((long) left.m_days + right.m_days, left.m_seconds + right.m_seconds);
    }

    @Nonnull
    public static Duration subtract(@Nonnull Duration left, @Nonnull Duration right) {
        return new Duration((long) left.m_days - right.m_days, left.m_seconds - right.m_seconds);
    }

    /** Returns this duration minus the other. */
    @Nonnull
    public Duration subtract(@Nonnull Duration other) {
        return subtract(this, other);
    }

    /** Returns this duration divided by the divisor. */
    @Nonnull
    public Duration divide(double divisor) {
        double days = m_days / divisor;
        double wholeDays = Math.floor(days);
        return new Duration((long) wholeDays, (days - wholeDays) * SECONDS_PER_DAY + m_seconds / divisor);
    }

    /** Returns true if the other duration is exactly the same span. */
    public boolean equalsType(Duration other) {
        return other != null && m_days == other.m_days && m_seconds == other.m_seconds;
    }

    public static boolean greaterThan(@Nonnull Duration left, @Nonnull Duration right) {
        return left.compareTo(right) > 0;
    }

    public static boolean lessThan(@Nonnull Duration left, @Nonnull Duration right) {
        return left.compareTo(right) < 0;
    }

    public static boolean lessThanOrEqual(@Nonnull Duration left, @Nonnull Duration right) {
        return left.compareTo(right) <= 0;
    }

    @Override
    public int compareTo(@Nonnull Duration other) {
        if (m_days != other.m_days) {
            return m_days < other.m_days ? -1 : 1;
        }
        return m_seconds < other.m_seconds ? -1 : m_seconds > other.m_seconds ? 1 : 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Duration && equalsType((Duration) obj);
    }

    @Override
    public int hashCode() {
        // 0.0 and -0.0 are equal seconds, so they must hash alike.
        return 31 * m_days + (m_seconds == 0.0 ? 0 : Double.hashCode(m_seconds));
    }
}
