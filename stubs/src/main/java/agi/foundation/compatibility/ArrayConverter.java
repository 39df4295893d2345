// Stand-in for the absent core library's type agi.foundation.compatibility.ArrayConverter: only the members this library calls.
package agi.foundation.compatibility;

import javax.annotation.Nonnull;

/**
 * Converts between arrays of primitives and arrays of their boxed types.
 */
public final class ArrayConverter {
    private ArrayConverter() {
    }

    /** Returns a boxed copy of the array. */
    @Nonnull
    public static Double[] convertArray(@Nonnull double[] array) {
        Double[] result = new Double[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }
}
