// Stand-in for the absent core library's type agi.foundation.EvaluatorGroup: only the members this library calls. No caching or constant folding: every request builds a new evaluator.
package agi.foundation;

import agi.foundation.compatibility.Delegate;

import javax.annotation.Nonnull;

/**
 * A group of evaluators. Creating an evaluator through the group simply invokes the given callback with the group.
 */
public class EvaluatorGroup {
    /**
     * Initializes an empty group.
     */
    public EvaluatorGroup() {
    }

    /**
     * Creates an evaluator by invoking the callback with this group.
     */
    public <TEvaluator> TEvaluator createEvaluator(@Nonnull Callback0<TEvaluator> callback) {
        return callback.invoke(this);
    }

    /**
     * Creates an evaluator by invoking the callback with this group and the parameter.
     */
    public <TEvaluator, TParameter1> TEvaluator createEvaluator(@Nonnull Callback1<TEvaluator, TParameter1> callback,
            TParameter1 parameter1) {
        return callback.invoke(this, parameter1);
    }

    /**
     * A callback that creates an evaluator in a group.
     */
    public abstract static class Callback0<TEvaluator> extends Delegate {
        protected Callback0(Object targetObject, String methodName, Class<?>... parameterTypes) {
            super(targetObject, methodName, parameterTypes);
        }

        /** Creates the evaluator in the given group. */
        public abstract TEvaluator invoke(EvaluatorGroup group);
    }

    /**
     * A callback that creates an evaluator in a group from one parameter.
     */
    public abstract static class Callback1<TEvaluator, TParameter1> extends Delegate {
        protected Callback1(Object targetObject, String methodName, Class<?>... parameterTypes) {
            super(targetObject, methodName, parameterTypes);
        }

        /** Creates the evaluator in the given group from the parameter. */
        public abstract TEvaluator invoke(EvaluatorGroup group, TParameter1 parameter1);
    }
}
