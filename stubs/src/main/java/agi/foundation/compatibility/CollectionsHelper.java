// Stand-in for the absent core library's type agi.foundation.compatibility.CollectionsHelper: only the members this library calls.
package agi.foundation.compatibility;

import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Collection helpers.
 */
public final class CollectionsHelper {
    private CollectionsHelper() {
    }

    /**
     * Returns the unboxed elements of the collection: in the given array if its length is the
     * collection's size, otherwise in a new array of that size.
     */
    @Nonnull
    public static double[] toArray(@Nonnull Collection<Double> collection, @Nonnull double[] array) {
        double[] result = array.length == collection.size() ? array : new double[collection.size()];
        int i = 0;
        for (Double value : collection) {
            result[i++] = value;
        }
        return result;
    }
}
