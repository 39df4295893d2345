// Stand-in for the absent core library's type agi.foundation.infrastructure.DefinitionalObject: only the members this library calls.
package agi.foundation.infrastructure;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Base of the objects whose identity is their definition. Such an object can be compared with
 * another by definition, copied through a {@link CopyContext}, and frozen: once frozen, its
 * setters throw (they call {@link #throwIfFrozen()}).
 */
public abstract class DefinitionalObject {
    private boolean m_isFrozen;

    /** Initializes a new, unfrozen object. */
    protected DefinitionalObject() {
    }

    /** Initializes an unfrozen copy of an existing object. */
    protected DefinitionalObject(@Nonnull DefinitionalObject existingInstance, @Nonnull CopyContext context) {
    }

    /** Copies this object, carrying its references through the context. */
    public abstract Object clone(@Nonnull CopyContext context);

    /**
     * Returns true if the other object has the same definition: it is this object, or it has the
     * same class and {@link #checkForSameDefinition(DefinitionalObject)} accepts it.
     */
    public boolean isSameDefinition(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        return checkForSameDefinition((DefinitionalObject) other);
    }

    /** Compares the definitions; called only with an object of the same class as this one. */
    protected abstract boolean checkForSameDefinition(DefinitionalObject other);

    /** Returns a hash code of the current definition; consistent with {@link #isSameDefinition(Object)}. */
    public int getDefinitionHashCode() {
        return computeCurrentDefinitionHashCode();
    }

    /** Computes a hash code of the current definition. Subclasses combine theirs with this one. */
    protected int computeCurrentDefinitionHashCode() {
        return getClass().getName().hashCode();
    }

    /** Passes each object this one depends on to the enumerator. This base has none. */
    public void enumerateDependencies(@Nonnull DependencyEnumerator enumerator) {
    }

    /** Returns true once the object is frozen. */
    public boolean isFrozen() {
        return m_isFrozen;
    }

    /** Freezes the object, then the objects it aggregates. Freezing twice does nothing more. */
    public void freeze() {
        if (!m_isFrozen) {
            m_isFrozen = true;
            freezeAggregatedObjects();
        }
    }

    /** Freezes the objects this one aggregates. This base has none. */
    protected void freezeAggregatedObjects() {
    }

    /** Throws if the object is frozen; setters call this before changing anything. */
    protected void throwIfFrozen() {
        if (m_isFrozen) {
            throw new IllegalStateException("The " + getClass().getSimpleName()
                    + " object is frozen and cannot be changed; clone it to get a changeable copy.");
        }
    }

    /**
     * Compares two objects by definition: two nulls are the same; definitional objects are compared
     * with {@link #isSameDefinition(Object)}, collections of them item by item, other objects with equals.
     */
    protected static boolean areSameDefinition(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if (first instanceof DefinitionalObject) {
            return ((DefinitionalObject) first).isSameDefinition(second);
        }
        if (first instanceof DefinitionalObjectCollection && second instanceof DefinitionalObjectCollection) {
            @SuppressWarnings("unchecked")
            Iterable<Object> firstItems = (Iterable<Object>) first;
            @SuppressWarnings("unchecked")
            Iterable<Object> secondItems = (Iterable<Object>) second;
            return collectionItemsAreSameDefinition(firstItems, secondItems);
        }
        return first.equals(second);
    }

    protected static boolean areSameDefinition(boolean first, boolean second) {
        return first == second;
    }

    /** Doubles are the same when equal, or both NaN. */
    protected static boolean areSameDefinition(double first, double second) {
        return first == second || (Double.isNaN(first) && Double.isNaN(second));
    }

    protected static boolean areSameDefinition(int first, int second) {
        return first == second;
    }

    /** Returns true if both collections are null, or have the same length and items of the same definition. */
    protected static <T> boolean collectionItemsAreSameDefinition(Iterable<T> first, Iterable<T> second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        Iterator<T> firstItems = first.iterator();
        Iterator<T> secondItems = second.iterator();
        while (firstItems.hasNext() && secondItems.hasNext()) {
            if (!areSameDefinition((Object) firstItems.next(), (Object) secondItems.next())) {
                return false;
            }
        }
        return !firstItems.hasNext() && !secondItems.hasNext();
    }

    /** Returns a hash code of the items' definitions, consistent with {@link #collectionItemsAreSameDefinition}. */
    protected static <T> int getCollectionHashCode(Iterable<T> collection) {
        if (collection == null) {
            return 0;
        }
        int result = 1;
        for (T item : collection) {
            result = HashCode.combine(result, getDefinitionHashCode((Object) item));
        }
        return result;
    }

    /** Returns the definition hash code of a definitional object (or collection of them), otherwise hashCode; 0 for null. */
    protected static int getDefinitionHashCode(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof DefinitionalObject) {
            return ((DefinitionalObject) value).computeCurrentDefinitionHashCode();
        }
        if (value instanceof DefinitionalObjectCollection) {
            return getCollectionHashCode((DefinitionalObjectCollection<?>) value);
        }
        return value.hashCode();
    }

    protected static int getDefinitionHashCode(boolean value) {
        return Boolean.hashCode(value);
    }

    /** Consistent with {@link #areSameDefinition(double, double)}: 0.0 and -0.0 hash alike. */
    protected static int getDefinitionHashCode(double value) {
        return value == 0.0 ? 0 : Double.hashCode(value);
    }

    protected static int getDefinitionHashCode(int value) {
        return value;
    }
}
