// Stand-in for the absent core library's type agi.foundation.infrastructure.EvaluatorHelper: only the members this library calls.
package agi.foundation.infrastructure;

import agi.foundation.Evaluator;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Helpers that combine several evaluators. Arguments that are null or not evaluators are skipped.
 */
public final class EvaluatorHelper {
    private EvaluatorHelper() {
    }

    /** Returns true if every evaluator is available at the date. */
    public static boolean allEvaluatorsAreAvailable(@Nonnull JulianDate date, Object... evaluators) {
        for (Object item : evaluators) {
            if (item instanceof Evaluator && !((Evaluator) item).isAvailable(date)) {
                return false;
            }
        }
        return true;
    }

    /** Returns true if every evaluator is thread-safe. */
    public static boolean allEvaluatorsAreThreadSafe(Object... evaluators) {
        for (Object item : evaluators) {
            if (item instanceof Evaluator && !((Evaluator) item).getIsThreadSafe()) {
                return false;
            }
        }
        return true;
    }

    /** Returns the part of the intervals during which every evaluator is available. */
    public static TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals,
            Object... evaluators) {
        TimeIntervalCollection result = consideredIntervals;
        for (Object item : evaluators) {
            if (item instanceof Evaluator) {
                // Each evaluator intersects what it is given with its own availability.
                result = ((Evaluator) item).getAvailabilityIntervals(result);
            }
        }
        return result;
    }

    /** Replaces each element of the list by its counterpart in the copy context. */
    public static <T> void updateCollectionReferences(@Nonnull List<T> list, @Nonnull CopyContext context) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, context.updateReference(list.get(i)));
        }
    }
}
