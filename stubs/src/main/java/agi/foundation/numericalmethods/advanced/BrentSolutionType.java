// Stand-in for the absent core library's type agi.foundation.numericalmethods.advanced.BrentSolutionType: only the members this library calls.
package agi.foundation.numericalmethods.advanced;

/**
 * Which side of zero the function value at the root returned by {@link BrentFindRoot} must lie on.
 */
public enum BrentSolutionType {
    /** The root may have a function value of either sign. */
    ABOVE_OR_BELOW_ZERO,
    /** The function value at the root is zero or positive. */
    ON_OR_ABOVE_ZERO
}
