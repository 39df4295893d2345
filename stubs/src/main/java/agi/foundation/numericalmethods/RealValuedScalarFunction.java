// Stand-in for the absent core library's type agi.foundation.numericalmethods.RealValuedScalarFunction: only the members this library calls.
package agi.foundation.numericalmethods;

import agi.foundation.compatibility.Delegate;

import javax.annotation.Nonnull;

/**
 * A real function of one real variable.
 */
public abstract class RealValuedScalarFunction extends Delegate {
    /** Initializes a function; subclasses implement {@link #invoke(double)}. */
    public RealValuedScalarFunction() {
    }

    /** Initializes a function that stands for the named method of the target. */
    public RealValuedScalarFunction(@Nonnull Object target, @Nonnull String methodName, Class<?>... parameterTypes) {
        super(target, methodName, parameterTypes);
    }

    /** Evaluates the function. */
    public abstract double invoke(double x);
}
