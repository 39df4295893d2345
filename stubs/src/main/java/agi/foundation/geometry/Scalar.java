// Stand-in for the absent core library's type agi.foundation.geometry.Scalar: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * A scalar value that may vary with time.
 */
public abstract class Scalar extends DefinitionalObject {
    protected Scalar() {
    }

    protected Scalar(@Nonnull Scalar existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        return other instanceof Scalar && checkForSameDefinition((Scalar) other);
    }

    /** Returns true if the other scalar, of the same type, has the same definition. */
    protected abstract boolean checkForSameDefinition(Scalar other);

    /** Gets an evaluator of the value and its derivatives. */
    public abstract ScalarEvaluator getEvaluator(@Nonnull EvaluatorGroup group);
}
