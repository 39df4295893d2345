// Stand-in for the absent core library's type agi.foundation.compatibility.ObjectHelper: only the members this library calls.
package agi.foundation.compatibility;

/**
 * Object helpers.
 */
public final class ObjectHelper {
    private ObjectHelper() {
    }

    /** Returns true when both references are the same object (or both null). */
    public static boolean referenceEquals(Object first, Object second) {
        return first == second;
    }
}
