// Stand-in for the absent core library's type agi.foundation.compatibility.ListHelper: only the members this library calls.
package agi.foundation.compatibility;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * List helpers.
 */
public final class ListHelper {
    private ListHelper() {
    }

    /** Returns a new list holding the items in iteration order. */
    @Nonnull
    public static <T> ArrayList<T> create(@Nonnull Iterable<? extends T> items) {
        ArrayList<T> result = new ArrayList<T>();
        for (T item : items) {
            result.add(item);
        }
        return result;
    }
}
