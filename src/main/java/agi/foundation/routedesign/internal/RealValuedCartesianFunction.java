/*
 * Delegate type for a function from a double to a Cartesian. The of factories wrap a Function,
 * such as a lambda, in the private FunctionImpl, whose invoke forwards to it. The overloads that
 * take a target or type and a method name also hand those to the matching Delegate constructor.
 * Equality admits only other RealValuedCartesianFunction instances and otherwise defers to
 * Delegate.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.compatibility.Delegate;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.coordinates.Cartesian;

import javax.annotation.Nonnull;

@Deprecated
@Internal
public abstract class RealValuedCartesianFunction extends Delegate
{
	public RealValuedCartesianFunction()
	{
	}

	public RealValuedCartesianFunction(@Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?>... parameterTypes)
	{
		super(target, methodName, parameterTypes);
	}

	public RealValuedCartesianFunction(@Nonnull Class<?> type, @Nonnull String methodName, @Nonnull Class<?>... parameterTypes)
	{
		super(type, methodName, parameterTypes);
	}

	@Nonnull
	public abstract Cartesian invoke(double value);

	@Override
	public boolean equals(Object other)
	{
		if(other == this)
		{
			return true;
		}

		// Any object that is not a RealValuedCartesianFunction, null included, is unequal here
		// before Delegate compares anything.
		if(! (other instanceof RealValuedCartesianFunction))
		{
			return false;
		}

		// FunctionImpl adds no equals of its own, so the wrapped Function takes no part in this
		// comparison.
		return super.equals(other);
	}

	@Nonnull
	public static RealValuedCartesianFunction of(@Nonnull Function function)
	{
		// Uses the Delegate constructor without a target or method name.
		return new FunctionImpl(function);
	}

	@Nonnull
	public static RealValuedCartesianFunction of(@Nonnull Function function, @Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?>... parameterTypes)
	{
		return new FunctionImpl(function, target, methodName, parameterTypes);
	}

	@Nonnull
	public static RealValuedCartesianFunction of(@Nonnull Function function, @Nonnull Class<?> type, @Nonnull String methodName, @Nonnull Class<?>... parameterType)
	{
		return new FunctionImpl(function, type, methodName, parameterType);
	}

	@FunctionalInterface
	public interface Function
    {
        @Nonnull
        Cartesian invoke(double value);
    }

	private static final class FunctionImpl extends RealValuedCartesianFunction
	{
		@Nonnull
		private final Function function;

		public FunctionImpl(@Nonnull Function function)
		{
			this.function = function;
		}

		public FunctionImpl(@Nonnull Function function, @Nonnull Object target, @Nonnull String methodName, @Nonnull Class<?>... parameterTypes)
		{
			super(target, methodName, parameterTypes);
			this.function = function;
		}

		public FunctionImpl(@Nonnull Function function, @Nonnull Class<?> type, @Nonnull String methodName, @Nonnull Class<?>... parameterTypes)
		{
			super(type, methodName, parameterTypes);
			this.function = function;
		}

		@Override
		@Nonnull
		public Cartesian invoke(double value)
		{
			// Passes the value through unchanged and returns whatever the wrapped Function
			// returns.
			return function.invoke(value);
		}
	}
}
