// Stand-in for the absent core library's type agi.foundation.compatibility.Enumeration: only the members this library calls.
package agi.foundation.compatibility;

/**
 * An enumerated value that has an integer code.
 */
public interface Enumeration {
    /** Returns the integer code of the value. */
    int getValue();
}
