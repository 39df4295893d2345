// Stand-in for the absent core library's common evaluator base: the members every evaluator shares (the project never names this type).
package agi.foundation;

import agi.foundation.infrastructure.CopyContext;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import javax.annotation.Nonnull;

/**
 * Base of every evaluator: availability, thread safety, copying and disposal.
 */
public abstract class Evaluator {
    /**
     * Initializes an evaluator that belongs to the given group.
     */
    protected Evaluator(@Nonnull EvaluatorGroup group) {
    }

    /**
     * Initializes a copy of an existing evaluator.
     */
    protected Evaluator(@Nonnull Evaluator existingInstance, @Nonnull CopyContext context) {
    }

    /** Returns true if the evaluator can be evaluated at the given date. */
    public abstract boolean isAvailable(@Nonnull JulianDate date);

    /** Returns the part of the given intervals during which the evaluator can be evaluated. */
    public abstract TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals);

    /** Returns true if the value may change with time. */
    public abstract boolean getIsTimeVarying();

    /** Returns true if the evaluator may be used from several threads at once. */
    public abstract boolean getIsThreadSafe();

    /** Copies this evaluator, remapping references through the context. */
    public abstract Object clone(@Nonnull CopyContext context);

    /** Remaps the evaluators this evaluator refers to through the context. */
    public abstract void updateEvaluatorReferences(@Nonnull CopyContext context);

    /** Releases the resources of this evaluator; {@code disposing} is true on an explicit {@link #close()}. */
    protected abstract void dispose(boolean disposing);

    /** Releases the resources of this evaluator. */
    public void close() {
        dispose(true);
    }
}
