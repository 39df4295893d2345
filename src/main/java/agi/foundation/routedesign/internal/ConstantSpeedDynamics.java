package agi.foundation.routedesign.internal;

import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;

/**
 * <b><see cref="agi.foundation.routedesign.internal.PathDynamics"/> implementation with constant speed along the path.</b>
 *
 */
@Deprecated
@Internal
public final class ConstantSpeedDynamics extends PathDynamics
{
	/**
	 * Never null; it starts as a zero Duration until a constructor sets it.
	 */
	@Nonnull
	private Duration m_finalTime = new Duration();
	private double m_speed;

    /**
     * Explicitly defines the copy constructor.
     * 
     * @param source       The instance to be copied.
     * @param copyContext  The copy context.
     */
    private ConstantSpeedDynamics(@Nonnull final ConstantSpeedDynamics source, @Nonnull final CopyContext copyContext)
    {
        // The base constructor copies the inherited state first. Speed and final time are then
        // taken from the source as they are.
        super(source, copyContext);

        m_speed = source.m_speed;
        m_finalTime = source.m_finalTime;
    }

    /**
     * Creates a copy of this object.
     *    
     * @return A copy of this object.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new ConstantSpeedDynamics(this, context);
    }

    /**
    Compares two instances of this type for equality.
    */
    @Override
    protected final boolean checkForSameDefinition(final PathDynamics other)
    {
        // Returns false for null and for any other PathDynamics subtype, so only two
        // constant-speed instances can match.
        final ConstantSpeedDynamics that = (ConstantSpeedDynamics)((other instanceof ConstantSpeedDynamics) ? other : null);

        if (that == null)
        {
            return false;
        }

        // Compare immutable properties.
        if (!areSameDefinition(m_speed, that.m_speed))
        {
            return false;
        }

        if (!DefinitionalObject.areSameDefinition(m_finalTime, that.m_finalTime))
        {
            return false;
        }

        return true;
    }

    /**
    Computes the hash code for this instance.
    */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        // Hashes the same two fields that checkForSameDefinition compares, plus the base
        // definition, so equal definitions give equal hashes.
        return HashCode.combine(0x39EB2,
                                super.computeCurrentDefinitionHashCode(),
                                getDefinitionHashCode(m_speed),
                                DefinitionalObject.getDefinitionHashCode(m_finalTime));
    }
    
	/**
	 * Returns the <see cref="agi.foundation.Motion1">position along the path's arc length</see>
	 * and its derivatives up to the specified <code>order</code> at the specified
	 * <paramref name="time"/> along the path.
	 *
	 * @param time For paths with dynamics, the <see cref="agi.foundation.time.Duration">Duration</see>
	 *        from 0 to <see cref="totalTime"/>; for paths without dynamics, the <see cref="agi.foundation.AngleUnit.Radians">angle</see>
	 *        from 0 to <see cref="totalGeometricTerm"/>.
	 * @param order The order of arcGeometricTerm derivatives to return: 0 for position only,
	 *        1 for position and first derivative, 2 for position, first, and second
	 *        derivative.
	 * @return The <see cref="agi.foundation.Motion1">position along the path's arc length</see>
	 *         and its derivatives up to the specified <paramref name="order"/> at the
	 *         specified <paramref name="time"/> along the path.
	 */
	@Override
	@Nonnull
	public agi.foundation.Motion1<Double> getArcLength(@Nonnull Duration time, int order)
	{
		// The array holds order+1 entries, so order must be at least 0. Entries past index 1 stay
		// 0 because constant speed has no acceleration. For example, speed 2, time 3 s and order 2
		// give {6, 2, 0}.
		double[] coefficient = new double[order+1];
        coefficient[0] = m_speed*time.getTotalSeconds();
        if(order > 0)
        {
			coefficient[1] = m_speed;        
			//higher order coefficients are 0
        }
		return new agi.foundation.Motion1<Double>(ArrayConverter.convertArray(coefficient));
	}
	
	
	/**
	 * Returns the total time at which the path should be traversed for the specified
	 * <see cref="agi.foundation.routedesign.advanced.Path.totalGeometricTerm">totalGeometricTerm</see>.
	 *
	 * @param finalGeometricTerm The <see cref="agi.foundation.AngleUnit.Radians">angle</see> along the path for which to return
	 *        the total time. Cross-sections, for example, are along the angular parameterization
	 *        of their <see cref="agi.foundation.geometry.shapes.Ellipsoid">base shape</see>.
	 * @return The total time at which the path should be traversed for the specified <paramref name="finalGeometricTerm"/>.
	 */    
	@Override
	@Nonnull
	public Duration getTotalTime(double finalGeometricTerm)
	{
		// A zero term returns zero time without dividing, so a zero speed does not turn it into
		// 0/0 = NaN.
		if(finalGeometricTerm == 0.0)
		{
			return new Duration();
		}
		// For example, a term of 100 at speed 4 gives 25 s.
		return Duration.fromSeconds(finalGeometricTerm / m_speed);
	}
    
    /**
     * The final time is totalDistance divided by speed, in seconds: totalDistance 100 at speed 4
     * gives 25 s.
     */
    public ConstantSpeedDynamics(final double speed, final double totalDistance)
    {
    	m_speed = speed;
    	m_finalTime = Duration.fromSeconds(totalDistance/m_speed);
    }
    
}
