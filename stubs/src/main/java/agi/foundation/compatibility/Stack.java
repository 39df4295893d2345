// Stand-in for the absent core library's type agi.foundation.compatibility.Stack: only the members this library calls.
package agi.foundation.compatibility;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * A last-in, first-out collection.
 *
 * @param <T> The type of the items.
 */
public class Stack<T> {
    private final ArrayList<T> m_items = new ArrayList<T>();

    /** Initializes an empty stack. */
    public Stack() {
    }

    /** Puts the item on top of the stack. */
    public void push(T item) {
        m_items.add(item);
    }

    /** Removes and returns the item on top of the stack. */
    public T pop() {
        if (m_items.isEmpty()) {
            throw new EmptyStackException();
        }
        return m_items.remove(m_items.size() - 1);
    }

    /** Returns the number of items. */
    public int size() {
        return m_items.size();
    }
}
