// Stand-in for the absent core library's type agi.foundation.infrastructure.DependencyEnumerator: only the members this library calls.
package agi.foundation.infrastructure;

/**
 * Visits the objects that a definitional object depends on. Subclasses decide what to do with each
 * dependency in {@link #visit(Object)}; null dependencies are skipped.
 */
public abstract class DependencyEnumerator {
    protected DependencyEnumerator() {
    }

    /** Visits one dependency (nothing happens for null). */
    public void enumerate(Object dependency) {
        if (dependency != null) {
            visit(dependency);
        }
    }

    /** Visits every item of a collection of dependencies (nothing happens for a null collection). */
    public <T> void enumerateCollection(Iterable<T> dependencies) {
        if (dependencies == null) {
            return;
        }
        for (T dependency : dependencies) {
            enumerate(dependency);
        }
    }

    /** Called once for each non-null dependency. */
    protected abstract void visit(Object dependency);
}
