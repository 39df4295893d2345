// Stand-in for the absent core library's type agi.foundation.infrastructure.DefinitionalObjectCollection: only the members this library calls.
package agi.foundation.infrastructure;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * A list of definitional objects that can be frozen: once frozen, every change throws.
 *
 * @param <T> The type of the items.
 */
public class DefinitionalObjectCollection<T> extends AbstractList<T> {
    private final ArrayList<T> m_items;
    private boolean m_isFrozen;

    /** Initializes a collection holding the given items in order. */
    public DefinitionalObjectCollection(@Nonnull Collection<? extends T> items) {
        m_items = new ArrayList<T>(items);
    }

    /** Prevents any further change to the collection. */
    public void freeze() {
        m_isFrozen = true;
    }

    @Override
    public T get(int index) {
        return m_items.get(index);
    }

    @Override
    public int size() {
        return m_items.size();
    }

    @Override
    public T set(int index, T item) {
        throwIfFrozen();
        return m_items.set(index, item);
    }

    @Override
    public void add(int index, T item) {
        throwIfFrozen();
        m_items.add(index, item);
        modCount++;
    }

    @Override
    public T remove(int index) {
        throwIfFrozen();
        T removed = m_items.remove(index);
        modCount++;
        return removed;
    }

    private void throwIfFrozen() {
        if (m_isFrozen) {
            throw new IllegalStateException("The collection is frozen and cannot be changed.");
        }
    }
}
