// Stand-in for the absent core library's type agi.foundation.geometry.Axes: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * A set of axes whose orientation relative to other axes may vary with time.
 */
public abstract class Axes extends DefinitionalObject {
    protected Axes() {
    }

    protected Axes(@Nonnull Axes existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        return other instanceof Axes && checkForSameDefinition((Axes) other);
    }

    /** Returns true if the other axes, of the same type, have the same definition. */
    protected abstract boolean checkForSameDefinition(Axes other);

    /** Gets an evaluator of the rotation from the axes' parent axes to these axes. */
    public abstract AxesEvaluator getEvaluator(@Nonnull EvaluatorGroup group);
}
