// Stand-in for the absent core library's type agi.foundation.time.TimeInterval1: only the members this library calls.
package agi.foundation.time;

import javax.annotation.Nonnull;

/**
 * A closed span of time with a piece of data attached.
 *
 * @param <T> The type of the data.
 */
public class TimeInterval1<T> extends TimeInterval {
    private final T m_data;

    /** Initializes the interval [start, stop] carrying the data. */
    public TimeInterval1(@Nonnull JulianDate start, @Nonnull JulianDate stop, T data) {
        super(start, stop);
        m_data = data;
    }

    /**
     * Package-private in this stub, unlike the library's public getData.
     */
    T getData() {
        return m_data;
    }
}
