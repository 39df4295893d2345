// Stand-in for the absent core library's type agi.foundation.geometry.GeometryTransformer: only the members this library calls.
// Simplified: a point is observed only in the frame it is defined in (no frame change), and each axes' parent must not change over time.
package agi.foundation.geometry;

import agi.foundation.EvaluatorGroup;
import agi.foundation.Motion2;
import agi.foundation.compatibility.Converter;
import agi.foundation.coordinates.Cartesian;
import agi.foundation.coordinates.UnitQuaternion;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.EvaluatorHelper;
import agi.foundation.time.JulianDate;
import agi.foundation.time.TimeIntervalCollection;
import agi.foundation.time.TimeIntervalCollection1;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Evaluators that observe points in frames and relate axes to each other.
 */
public final class GeometryTransformer {
    private GeometryTransformer() {
    }

    /**
     * Gets an evaluator of the point's position observed in the frame. The point must be defined in that frame.
     *
     * @throws UnsupportedOperationException if the point is defined in another frame.
     */
    @Nonnull
    public static PointEvaluator observePoint(@Nonnull Point point, @Nonnull ReferenceFrame frame,
            @Nonnull EvaluatorGroup group) {
        PointEvaluator evaluator = point.getEvaluator(group);
        for (ReferenceFrame definedIn : dataOf(evaluator.getDefinedInIntervals())) {
            if (!isSame(definedIn, frame)) {
                evaluator.close();
                throw new UnsupportedOperationException(
                        "Observing a point in a frame other than the one it is defined in is not supported.");
            }
        }
        return evaluator;
    }

    /**
     * Gets an evaluator of the rotation from the axes {@code from} to the axes {@code to}, with its rates, by
     * walking both up their parent axes to a common ancestor.
     *
     * @throws IllegalArgumentException if the axes have no common ancestor.
     */
    @Nonnull
    public static AxesEvaluator getAxesTransformation(@Nonnull Axes from, @Nonnull Axes to,
            @Nonnull EvaluatorGroup group) {
        List<Axes> fromAxes = new ArrayList<Axes>();
        List<AxesEvaluator> fromEvaluators = new ArrayList<AxesEvaluator>();
        List<Axes> toAxes = new ArrayList<Axes>();
        List<AxesEvaluator> toEvaluators = new ArrayList<AxesEvaluator>();
        walkToRoot(to, group, toAxes, toEvaluators);

        // Climb from 'from' only until an axes on the path of 'to' is met.
        int toIndex = -1;
        Axes current = from;
        while (current != null) {
            toIndex = indexOf(toAxes, current);
            if (toIndex >= 0) {
                break;
            }
            AxesEvaluator evaluator = current.getEvaluator(group);
            fromAxes.add(current);
            fromEvaluators.add(evaluator);
            Axes parent = parentOf(evaluator);
            current = parent == null || parent == current || fromAxes.contains(parent) ? null : parent;
        }
        if (toIndex < 0) {
            closeAll(fromEvaluators);
            closeAll(toEvaluators);
            throw new IllegalArgumentException("The axes are not related: they have no common parent axes.");
        }

        // Up from 'from' (inverse rotations), then down to 'to' (forward rotations).
        List<AxesEvaluator> steps = new ArrayList<AxesEvaluator>(fromEvaluators);
        List<Boolean> inverse = new ArrayList<Boolean>();
        for (int i = 0; i < fromEvaluators.size(); i++) {
            inverse.add(Boolean.TRUE);
        }
        for (int i = toIndex - 1; i >= 0; i--) {
            steps.add(toEvaluators.get(i));
            inverse.add(Boolean.FALSE);
        }
        closeAll(toEvaluators.subList(toIndex, toEvaluators.size()));

        if (steps.size() == 1 && !inverse.get(0)) {
            return steps.get(0);
        }
        return new Transformation(group, from, steps, inverse);
    }

    /** Collects the evaluators of the axes and its ancestors; the root's own (identity) evaluator is closed. */
    private static void walkToRoot(Axes axes, EvaluatorGroup group, List<Axes> path, List<AxesEvaluator> evaluators) {
        Axes current = axes;
        while (current != null) {
            AxesEvaluator evaluator = current.getEvaluator(group);
            Axes parent = parentOf(evaluator);
            path.add(current);
            if (parent == null || parent == current || path.contains(parent)) {
                evaluator.close();
                return;
            }
            evaluators.add(evaluator);
            current = parent;
        }
    }

    /** The parent axes of an evaluator, or null when it names none. */
    private static Axes parentOf(AxesEvaluator evaluator) {
        List<Axes> parents = dataOf(evaluator.getDefinedInIntervals());
        for (Axes parent : parents) {
            if (!isSame(parent, parents.get(0))) {
                throw new UnsupportedOperationException("Axes whose parent axes change over time are not supported.");
            }
        }
        return parents.isEmpty() ? null : parents.get(0);
    }

    private static int indexOf(List<Axes> path, Axes axes) {
        for (int i = 0; i < path.size(); i++) {
            if (isSame(path.get(i), axes)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isSame(DefinitionalObject first, DefinitionalObject second) {
        return first == second || (first != null && first.isSameDefinition(second));
    }

    /** The data of every interval of the collection. */
    private static <T> List<T> dataOf(TimeIntervalCollection1<T> intervals) {
        final List<T> data = new ArrayList<T>();
        if (intervals != null) {
            intervals.convertData(new Converter<T, T>() {
                @Override
                public T invoke(T item) {
                    data.add(item);
                    return item;
                }
            });
        }
        return data;
    }

    private static void closeAll(List<AxesEvaluator> evaluators) {
        for (AxesEvaluator evaluator : evaluators) {
            evaluator.close();
        }
    }

    /** A chain of axes rotations, each used forward or inverted. */
    private static final class Transformation extends AxesEvaluator {
        private Axes m_from;
        private final List<AxesEvaluator> m_steps;
        private final List<Boolean> m_inverse;
        private boolean m_isDisposed;

        Transformation(@Nonnull EvaluatorGroup group, Axes from, List<AxesEvaluator> steps, List<Boolean> inverse) {
            super(group);
            m_from = from;
            m_steps = steps;
            m_inverse = inverse;
        }

        private Transformation(@Nonnull Transformation existingInstance, @Nonnull CopyContext context) {
            super(existingInstance, context);
            m_from = context.updateReference(existingInstance.m_from);
            m_steps = new ArrayList<AxesEvaluator>(existingInstance.m_steps);
            m_inverse = new ArrayList<Boolean>(existingInstance.m_inverse);
            updateEvaluatorReferences(context);
        }

        @Override
        public Object clone(@Nonnull CopyContext context) {
            return new Transformation(this, context);
        }

        @Override
        public void updateEvaluatorReferences(@Nonnull CopyContext context) {
            EvaluatorHelper.updateCollectionReferences(m_steps, context);
        }

        @Override
        protected void dispose(boolean disposing) {
            if (!m_isDisposed && disposing) {
                m_isDisposed = true;
                closeAll(m_steps);
            }
        }

        @Override
        public boolean isAvailable(@Nonnull JulianDate date) {
            return EvaluatorHelper.allEvaluatorsAreAvailable(date, m_steps.toArray());
        }

        @Override
        public TimeIntervalCollection getAvailabilityIntervals(TimeIntervalCollection consideredIntervals) {
            return EvaluatorHelper.getAvailabilityIntervals(consideredIntervals, m_steps.toArray());
        }

        @Override
        public boolean getIsTimeVarying() {
            for (AxesEvaluator step : m_steps) {
                if (step.getIsTimeVarying()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public boolean getIsThreadSafe() {
            return EvaluatorHelper.allEvaluatorsAreThreadSafe(m_steps.toArray());
        }

        @Override
        public UnitQuaternion evaluate(@Nonnull JulianDate date) {
            UnitQuaternion result = new UnitQuaternion();
            for (int i = 0; i < m_steps.size(); i++) {
                UnitQuaternion step = m_steps.get(i).evaluate(date);
                result = AxesMotion.compose(result, m_inverse.get(i) ? step.conjugate() : step);
            }
            return result;
        }

        @Override
        public Motion2<UnitQuaternion, Cartesian> evaluate(@Nonnull JulianDate date, int order) {
            int capped = AxesMotion.cappedOrder(order);
            AxesMotion result = AxesMotion.identity(capped);
            for (int i = 0; i < m_steps.size(); i++) {
                AxesMotion step = AxesMotion.read(m_steps.get(i).evaluate(date, capped), capped);
                result = result.then(m_inverse.get(i) ? step.inverse() : step);
            }
            return result.toMotion();
        }

        @Override
        public TimeIntervalCollection1<Axes> getDefinedInIntervals() {
            return createConstantDefinedIn(m_from);
        }
    }
}
