/*
 * Abstract base for motion along a path, given as arc length against elapsed time. Subclasses
 * return the distance covered with its time derivatives, and the time needed to cover a given
 * distance. Definition checks arrive through DefinitionalObject, and this class narrows them to
 * PathDynamics before handing them to the subclasses' typed comparison.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.Motion1;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@Internal

public abstract class PathDynamics extends DefinitionalObject 
{
	protected PathDynamics()
	{
	}

	protected PathDynamics(@Nonnull PathDynamics dynamics, @Nonnull CopyContext context)
	{
		super(dynamics, context);
	}

	public final boolean isSameDefinition(@Nullable PathDynamics obj)
	{
		return super.isSameDefinition(obj);
	}

	@Override
	protected final boolean checkForSameDefinition(@Nullable DefinitionalObject obj)
	{
		// Anything that is not a PathDynamics becomes null and is rejected by the &&, so the
		// abstract overload only receives a non-null PathDynamics.
		PathDynamics other = obj instanceof PathDynamics ? (PathDynamics)obj : null;
		return other != null && checkForSameDefinition(other);
	}

	protected abstract boolean checkForSameDefinition(@Nullable PathDynamics other);

	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(762341, super.computeCurrentDefinitionHashCode());
	}

	@Nonnull
	public abstract Motion1<Double> getArcLength(@Nonnull Duration elapsed, int timeDerivativeOrder);

	public double getArcLength(@Nonnull Duration elapsed)
	{
		// Order 0 asks for the value alone.
		return getArcLength(elapsed, 0).getValue();
	}

	@Nonnull
	public abstract Duration getTotalTime(double distance);


}
