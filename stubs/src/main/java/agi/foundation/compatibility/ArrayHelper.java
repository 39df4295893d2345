// Stand-in for the absent core library's type agi.foundation.compatibility.ArrayHelper: only the members this library calls.
package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Array helpers.
 */
public final class ArrayHelper {
    private ArrayHelper() {
    }

    /** Returns a fixed-size list view of the array. */
    @Nonnull
    public static <T> List<T> arrayAsList(@Nonnull T[] array) {
        return Arrays.asList(array);
    }

    /** Returns a new list holding the boxed elements of the array. */
    @Nonnull
    public static List<Double> arrayAsList(@Nonnull double[] array) {
        List<Double> result = new ArrayList<Double>(array.length);
        for (double value : array) {
            result.add(value);
        }
        return result;
    }

    /** Copies {@code length} elements from {@code source[sourceIndex]} to {@code destination[destinationIndex]}. */
    public static <T> void copy(@Nonnull T[] source, int sourceIndex, @Nonnull T[] destination, int destinationIndex,
            int length) {
        System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
    }

    /** Copies the first {@code length} elements of the source to the destination. */
    public static void copy(@Nonnull double[] source, @Nonnull double[] destination, int length) {
        System.arraycopy(source, 0, destination, 0, length);
    }

    /** Returns the index of the first element equal to the item, or -1. */
    public static <T> int indexOf(@Nonnull T[] array, T item) {
        for (int i = 0; i < array.length; i++) {
            if (Objects.equals(array[i], item)) {
                return i;
            }
        }
        return -1;
    }
}
