// Stand-in for the absent core library's type agi.foundation.geometry.Point: only the members this library calls.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;

import javax.annotation.Nonnull;

/**
 * A point whose position may vary with time.
 */
public abstract class Point extends DefinitionalObject {
    protected Point() {
    }

    protected Point(@Nonnull Point existingInstance, @Nonnull CopyContext context) {
        super(existingInstance, context);
    }

    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other) {
        return other instanceof Point && checkForSameDefinition((Point) other);
    }

    /** Returns true if the other point, of the same type, has the same definition. */
    protected abstract boolean checkForSameDefinition(Point other);

    /** Gets an evaluator of the position and its derivatives. */
    public abstract PointEvaluator getEvaluator(@Nonnull EvaluatorGroup group);
}
