// Stand-in for the absent core library's type agi.foundation.coordinates.AxisIndicator: only the members this library calls.
package agi.foundation.coordinates;

/** Names one of the three axes of a set of axes. */
public enum AxisIndicator {
    FIRST,
    SECOND,
    THIRD
}
