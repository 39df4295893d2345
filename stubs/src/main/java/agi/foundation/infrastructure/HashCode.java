// Stand-in for the absent core library's type agi.foundation.infrastructure.HashCode: only the members this library calls.
package agi.foundation.infrastructure;

/**
 * Hash code helpers.
 */
public final class HashCode {
    private HashCode() {
    }

    /** Combines hash codes into one; the order of the codes matters. */
    public static int combine(int... hashCodes) {
        int result = 17;
        for (int code : hashCodes) {
            result = 31 * result + code;
        }
        return result;
    }
}
