// Stand-in for the absent core library's type agi.foundation.numericalmethods.advanced.ConvergenceCriteria: only the members this library calls.
package agi.foundation.numericalmethods.advanced;

/**
 * When a root finder stops.
 */
public enum ConvergenceCriteria {
    /** Stop when the bracket on the variable or the function value is within its tolerance. */
    EITHER,
    /** Stop only when the function value is within its tolerance. */
    FUNCTION
}
