// Stand-in for the absent core library's type agi.foundation.infrastructure.CopyContext: only the members this library calls.
// Simplified: this context keeps every reference (no deep copies, no object map).
package agi.foundation.infrastructure;

/**
 * Controls how the objects that a copied object refers to are carried into the copy. This context
 * keeps references: the copy refers to the same objects as the original.
 */
public class CopyContext {
    /** Initializes a copy context that keeps references. */
    public CopyContext() {
    }

    /** Returns the object that the copy should refer to in place of the given one: the object itself. */
    public <T> T updateReference(T objectToCopy) {
        return objectToCopy;
    }
}
