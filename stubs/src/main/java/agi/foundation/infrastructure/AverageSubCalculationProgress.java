// Stand-in for the absent core library's type agi.foundation.infrastructure.AverageSubCalculationProgress: only the members this library calls.
package agi.foundation.infrastructure;

import agi.foundation.ITrackCalculationProgress;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits the progress of a calculation into weighted sub-calculations. Each sub-calculation
 * reports its own percent; the parent receives the weighted average over all sub-calculations
 * created so far. Without a parent, the sub-calculation trackers do nothing.
 */
public class AverageSubCalculationProgress {
    @Nullable
    private final ITrackCalculationProgress m_parent;
    private final ArrayList<SubCalculation> m_subCalculations = new ArrayList<SubCalculation>();
    private double m_totalWeight;

    /** Initializes the splitter for the given parent tracker, which may be null. */
    public AverageSubCalculationProgress(@Nullable ITrackCalculationProgress parent) {
        m_parent = parent;
    }

    /**
     * Returns a tracker for a sub-calculation with the given weight (negative or NaN weights count
     * as zero). Never null.
     */
    @Nonnull
    public ITrackCalculationProgress forSubCalculation(double weight) {
        SubCalculation result = new SubCalculation(weight > 0.0 ? weight : 0.0);
        synchronized (m_subCalculations) {
            m_subCalculations.add(result);
            m_totalWeight += result.m_weight;
        }
        return result;
    }

    private void report(Object state) {
        if (m_parent == null) {
            return;
        }
        int percent;
        synchronized (m_subCalculations) {
            if (m_totalWeight <= 0.0) {
                return;
            }
            double weighted = 0.0;
            for (SubCalculation sub : m_subCalculations) {
                weighted += sub.m_weight * sub.m_percent;
            }
            percent = (int) Math.round(weighted / m_totalWeight);
        }
        m_parent.reportProgress(Math.max(0, Math.min(100, percent)), state);
    }

    private final class SubCalculation implements ITrackCalculationProgress {
        private final double m_weight;
        private double m_percent;

        SubCalculation(double weight) {
            m_weight = weight;
        }

        @Override
        public boolean getCancellationPending() {
            return m_parent != null && m_parent.getCancellationPending();
        }

        @Override
        public void reportProgress(int percentComplete, Object state) {
            synchronized (m_subCalculations) {
                m_percent = Math.max(0, Math.min(100, percentComplete));
            }
            report(state);
        }
    }
}
