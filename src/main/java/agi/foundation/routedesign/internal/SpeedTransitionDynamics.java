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
 *  A simple SpeedTransitionDynamics with configurable start speed and constant acceleration.
 */
@Deprecated
@Internal
public final class SpeedTransitionDynamics extends PathDynamics
{
    private double m_initialSpeed;
    private double m_acceleration;

    /**
     *  Initializes a new instance of the SpeedTransitionDynamics class with the initial speed and acceleration set as 0.0.
     */
    public SpeedTransitionDynamics()
    {
    }

	/**
	 * m_totalTime is copied explicitly along with the other fields, because it is part of this
	 * object's definition.
	 */
	private SpeedTransitionDynamics(@Nonnull SpeedTransitionDynamics source, @Nonnull CopyContext copyContext)
	{
		super(source, copyContext);
		m_initialSpeed = source.m_initialSpeed;
		m_acceleration = source.m_acceleration;
		m_totalTime = source.m_totalTime;
	}

	public Object clone(CopyContext copyContext)
	{
		return new SpeedTransitionDynamics(this, copyContext);
	}

	@SuppressWarnings("RedundantIfStatement")
	@Override
    protected final boolean checkForSameDefinition(PathDynamics otherObject)
    {
        // See if the other object is of this type
        SpeedTransitionDynamics so = otherObject instanceof SpeedTransitionDynamics ? (SpeedTransitionDynamics)otherObject : null;
        if (so == null)
            return false;

        if (!areSameDefinition(m_acceleration, so.m_acceleration))
            return false;
        if (!areSameDefinition(m_initialSpeed, so.m_initialSpeed))
            return false;
        // The total time takes part in equality and in the hash code alike, so the two stay
        // consistent.
        if (!areSameDefinition(m_totalTime, so.m_totalTime))
            return false;

        return true;
    }

	/**
	 * Computes a hash code for this object based on the value of its properties.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(987651, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_acceleration), getDefinitionHashCode(m_initialSpeed), DefinitionalObject.getDefinitionHashCode(m_totalTime));
	}

    /**
     * Creates a speed transition using a distance, initial speed, and final speed.
    */
    public static SpeedTransitionDynamics fromInitialAndFinalSpeeds(double speed1, double speed2, double distance)
    {
        SpeedTransitionDynamics ret = new SpeedTransitionDynamics();
        // The acceleration comes from v2^2 = v1^2 + 2ad. For example, going from 10 to 20 over 150
        // gives (400 - 100) / 300 = 1. A distance below 1e-12 forces the acceleration to zero.
        ret.m_acceleration = distance < 1e-12 ? 0 : ((speed2 * speed2) - (speed1 * speed1)) / (2 * distance);
        ret.m_initialSpeed = speed1;
        // With zero acceleration the total time stays zero, even when speed1 and distance are not
        // zero.
        if (Math.abs(ret.m_acceleration) > 0)
            ret.m_totalTime = Duration.fromSeconds((speed2 - speed1) / ret.m_acceleration);
        else
            ret.m_totalTime = new Duration();
        return ret;
    }

    /**
     * Creates a speed transition using a distance, initial speed, and constant acceleration.
     */
    public static SpeedTransitionDynamics fromInitialSpeedAndAcceleration(double initialVelocity, double acceleration, double distance)
    {
        SpeedTransitionDynamics ret = new SpeedTransitionDynamics();
        ret.m_acceleration = acceleration;
        ret.m_initialSpeed = initialVelocity;
        if (Math.abs(ret.m_acceleration) > 0)
            ret.m_totalTime = Duration.fromSeconds((-initialVelocity + Math.sqrt(initialVelocity * initialVelocity + 2 * acceleration * distance)) / acceleration);
        else
            ret.m_totalTime = new Duration();
        return ret;
    }

    @Override
    @Nonnull
    public Motion1<Double> getArcLength(@Nonnull Duration time, int retLength)
    {
        double seconds = time.getTotalSeconds();
        double[] retCoeffs = new double[retLength + 1];
        // The coefficients are distance, then speed, then acceleration at the given time. Any
        // orders above 2 are left at zero.
        retCoeffs[0] = m_initialSpeed * seconds + 0.5 * m_acceleration * seconds * seconds;
        if (retLength > 0)
        {
            retCoeffs[1] = m_initialSpeed + m_acceleration * seconds;
            if (retLength > 1)
            {
                retCoeffs[2] = m_acceleration;
            }
        }

        return new Motion1(ArrayConverter.convertArray(retCoeffs));
    }
    
    @Override
    @Nonnull
    public Duration getTotalTime(double distance)
    {
        if (distance == 0)
            return new Duration();

        // This is an algebraically rearranged form of the root t = (-v + sqrt(v^2 + 2ad)) / a.
        // Because it does not divide by a, it stays valid when the acceleration is zero; for
        // example, v = 10, a = 0 and d = 50 give 100 / 20 = 5. At the end of a slowdown to rest
        // the radicand is zero, and rounding below zero is taken as zero.
        return Duration.fromSeconds(2 * distance / (Math.sqrt(Math.max(0.0, 2 * m_acceleration * distance + m_initialSpeed * m_initialSpeed)) + m_initialSpeed));
    }
    
	@Nonnull
    private Duration m_totalTime = new Duration();
}
