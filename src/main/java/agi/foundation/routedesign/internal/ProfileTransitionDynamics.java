/*
 * Models a speed change over a transition distance as up to three phases: constant acceleration
 * from the initial speed, steady travel at a target speed, then constant acceleration again. The
 * constructor picks accelerations from a ProfileDynamics and stores cumulative phase end times and
 * distances, with a status saying whether the dynamics met the request. getArcLength evaluates
 * distance, speed and acceleration from these piecewise formulas. getTotalTime maps a distance
 * back to a time by solving the quadratic of the phase that contains it.
 */
package agi.foundation.routedesign.internal;

import agi.foundation.Localization;
import agi.foundation.Motion1;
import agi.foundation.compatibility.ArrayConverter;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.numericalmethods.QuadraticRealPolynomial;
import agi.foundation.routedesign.ProfileDynamics;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@Deprecated
@Internal

public final class ProfileTransitionDynamics extends PathDynamics
{
	public ProfileTransitionDynamics(double initialSpeed, double finalSpeed, double cruisingSpeed, @Nonnull ProfileDynamics dynamics, double transitionDistance)
	{
		// Speeds closer than 1e-12 count as equal, which skips both ramps and runs the whole
		// distance at the initial speed.
		final double c_DynamicsMatch_maxSpeedDiff = 1e-12;

		// Below cruising speed the start accelerates, otherwise it decelerates; taking -abs makes
		// the deceleration negative however ProfileDynamics signs it. An initial speed equal to
		// cruising picks deceleration, but its ramp time is then 0.
		double initialAccel = initialSpeed < cruisingSpeed ? dynamics.getThrustAcceleration() : -Math.abs(dynamics.getThrustDeceleration());
		double finalAccel = finalSpeed > cruisingSpeed ? dynamics.getThrustAcceleration() : -Math.abs(dynamics.getThrustDeceleration());

		// Special case initialSpeed == finalSpeed
		if(Math.abs(initialSpeed - finalSpeed) < c_DynamicsMatch_maxSpeedDiff)
		{
			m_firstDistance = transitionDistance;
			m_firstTime = m_firstDistance / initialSpeed;
			m_initialSpeed = initialSpeed;
			m_secondDistance = 0.0;
			m_secondTime = 0.0;
			m_targetSpeed = initialSpeed;
			m_totalTime = m_firstTime;
			m_initialAccel = 0.0;
			m_lastAccel = 0.0;
			// With m_secondTime 0 and both accelerations 0, times past m_firstTime fall into the
			// final-phase formula, which still gives initialSpeed times elapsed.
			m_status = SpeedConfigurationStatus.DYNAMICS_MATCH;
		}
		// Otherwise, if we have initial and final accels,
		// check if we can configure times from speeds
		else if(initialAccel != 0 && finalAccel != 0)
		{
			// Time to speed up/slow down to cruising speed
			double firstTime = Math.abs((cruisingSpeed - initialSpeed) / initialAccel);
			// Example: initial 10, cruising 20 and acceleration 2 give firstTime 5 and firstDist
			// 10·5 + 0.5·2·25 = 75.
			double firstDist = (initialSpeed * firstTime) + (0.5 * initialAccel * firstTime * firstTime);

			// Time to slow down/speed up from cruising speed
			double thirdTime = Math.abs((finalSpeed - cruisingSpeed) / finalAccel);
			// Continuing the example, final 10 with deceleration 2 gives finalAccel −2, thirdTime
			// 5 and thirdDist 20·5 − 0.5·2·25 = 75; a transitionDistance of 200 leaves secondDist
			// 50.
			double thirdDist = (cruisingSpeed * thirdTime) + (0.5 * finalAccel * thirdTime * thirdTime);

			// Time to cruise remaining distance
			double secondDist = transitionDistance - firstDist - thirdDist;
			if(secondDist < 0.0)
			{
				// Current dynamics cannot produce desired speed change within transition
				// Just speed up or slow down as fast as possible
				secondDist = 0.0;
				// Both ramps are still stored in full, so the modelled motion covers firstDist +
				// thirdDist, more than transitionDistance, and still reaches the final speed.
				m_status = SpeedConfigurationStatus.VIOLATES_PROFILE_DYNAMICS;
			}
			else
			{
				m_status = SpeedConfigurationStatus.DYNAMICS_MATCH;
			}

			double secondTime = secondDist / cruisingSpeed;

			double totalTime = firstTime + secondTime + thirdTime;

			m_firstTime = firstTime;
			// m_secondTime and m_secondDistance are cumulative ends of the cruise, which the phase
			// tests compare against; in the example they are 7.5 and 125, with m_totalTime 12.5.
			m_secondTime = firstTime + secondTime;
			m_totalTime = totalTime;
			m_initialSpeed = initialSpeed;
			m_targetSpeed = cruisingSpeed;
			m_initialAccel = initialAccel;
			m_lastAccel = finalAccel;
			m_firstDistance = firstDist;
			m_secondDistance = firstDist + secondDist;
		}
		else 
		{
			// Reached when one ramp acceleration is zero; a single acceleration toward finalSpeed
			// is chosen and the cruising speed is ignored.
			double accel = (finalSpeed > initialSpeed) ? dynamics.getThrustAcceleration() : -Math.abs(dynamics.getThrustDeceleration());
			if(accel == 0)
			{
				// Degenerate case
				m_firstDistance = transitionDistance;
				m_firstTime = m_firstDistance / initialSpeed;
				m_initialSpeed = initialSpeed;
				m_secondDistance = 0.0;
				m_secondTime = 0.0;
				m_targetSpeed = initialSpeed;
				m_totalTime = m_firstTime;
				m_initialAccel = 0.0;
				m_lastAccel = 0.0;
				// No acceleration is available, so the whole distance is run at initialSpeed and
				// the final speed is not reached.
				m_status = SpeedConfigurationStatus.FINAL_SPEED_UNMATCHED;
			}
			else
			{
				// Configure time from speed and best accel: reach finalSpeed, then hold it for
				// the rest of the distance.
				m_firstTime = Math.abs((finalSpeed - initialSpeed) / accel);
				m_firstDistance = initialSpeed * m_firstTime + 0.5 * accel * m_firstTime * m_firstTime;
				m_initialAccel = accel;
				m_initialSpeed = initialSpeed;
				m_lastAccel = 0.0;
				// The cruise has zero length and m_lastAccel is 0, so past m_firstTime the motion
				// holds finalSpeed; m_totalTime counts only the ramp.
				m_secondDistance = m_firstDistance;
				m_secondTime = m_firstTime;
				m_targetSpeed = finalSpeed;
				m_totalTime = m_firstTime;
				m_status = SpeedConfigurationStatus.DYNAMICS_MATCH;
			}
		}
	}

	private ProfileTransitionDynamics(@Nonnull ProfileTransitionDynamics existing, @Nonnull CopyContext context)
	{
		super(existing, context);
        m_firstTime = existing.m_firstTime;
        m_secondTime = existing.m_secondTime;
        m_totalTime = existing.m_totalTime;
        m_firstDistance = existing.m_firstDistance;
        m_secondDistance = existing.m_secondDistance;
        m_initialSpeed = existing.m_initialSpeed;
        m_targetSpeed = existing.m_targetSpeed;
        m_initialAccel = existing.m_initialAccel;
        m_lastAccel = existing.m_lastAccel;
        m_status = existing.m_status;
	}

	@Override
	public Object clone(CopyContext context)
	{
		return new ProfileTransitionDynamics(this, context);
	}

	@Override
	protected final boolean checkForSameDefinition(@Nullable PathDynamics obj)
	{
		ProfileTransitionDynamics other = obj instanceof ProfileTransitionDynamics ? (ProfileTransitionDynamics)obj : null;
		// All ten stored values take part, so instances built from different inputs are the same
		// definition when their derived phases and status agree.
		return other != null && areSameDefinition(m_firstDistance, other.m_firstDistance) && areSameDefinition(m_firstTime, other.m_firstTime) && areSameDefinition(m_initialAccel, other.m_initialAccel) && areSameDefinition(m_initialSpeed, other.m_initialSpeed) && areSameDefinition(m_lastAccel, other.m_lastAccel) && areSameDefinition(m_secondDistance, other.m_secondDistance) && areSameDefinition(m_secondTime, other.m_secondTime) && areSameDefinition(m_targetSpeed, other.m_targetSpeed) && areSameDefinition(m_totalTime, other.m_totalTime) && areSameDefinition(m_status, other.m_status);
	}

	/** @exclude */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// Hashes the same ten values that checkForSameDefinition compares, so equal definitions
		// get equal hash codes.
		return HashCode.combine(new int[] { 34892348, 
			super.computeCurrentDefinitionHashCode(),
			getDefinitionHashCode(m_firstTime),
			getDefinitionHashCode(m_secondTime),
			getDefinitionHashCode(m_totalTime),
			getDefinitionHashCode(m_firstDistance),
			getDefinitionHashCode(m_secondDistance),
			getDefinitionHashCode(m_initialSpeed),
			getDefinitionHashCode(m_targetSpeed),
			getDefinitionHashCode(m_initialAccel),
			getDefinitionHashCode(m_lastAccel),
			DefinitionalObject.getDefinitionHashCode(m_status) });
	}

	@Nonnull
	public final SpeedConfigurationStatus getStatus()
	{
		return m_status;
	}
	@Nonnull
	private SpeedConfigurationStatus m_status = SpeedConfigurationStatus.getDefault();

	@Nonnull
	@Override
	public Motion1<Double> getArcLength(@Nonnull Duration elapsed, int timeDerivativeOrder)
	{
		// Entries beyond index 2 stay 0.0 from array creation. A negative order leaves no room for
		// index 0, and the array creation or access throws.
		double[] derivatives = new double[timeDerivativeOrder + 1];

		double totalSeconds = elapsed.getTotalSeconds();
		derivatives[0] = computeArcLength(totalSeconds);

		if(timeDerivativeOrder > 0)
		{
			derivatives[1] = computeSpeed(totalSeconds);
			if(timeDerivativeOrder > 1)
			{
				derivatives[2] = computeAcceleration(totalSeconds);
			}
		}

		return new Motion1<Double>(ArrayConverter.convertArray(derivatives));
	}
	private final double computeArcLength(double elapsed)
	{
		if(elapsed < m_firstTime)
		{
			return m_initialSpeed * elapsed + 0.5 * m_initialAccel * elapsed * elapsed;
		}
		else if(elapsed < m_secondTime)
		{
			double secondElapsed = elapsed - m_firstTime;
			return m_firstDistance + m_targetSpeed * secondElapsed;
		}

		// Times past the last phase are not clamped, and the parabola continues. In the example,
		// elapsed 10 gives 125 + 20·2.5 − 0.5·2·2.5² = 168.75, and elapsed 12.5 gives exactly 200.
		double finalElapsed = elapsed - m_secondTime;
		return m_secondDistance + m_targetSpeed * finalElapsed + 0.5 * m_lastAccel * finalElapsed * finalElapsed;
	}

	private final double computeSpeed(double elapsed)
	{
		if(elapsed < m_firstTime)
		{
			return m_initialSpeed + m_initialAccel * elapsed;
		}
		else if(elapsed < m_secondTime)
		{
			return m_targetSpeed;
		}

		double secondElapsed = elapsed - m_secondTime;
		return m_targetSpeed + m_lastAccel * secondElapsed;
	}

	private final double computeAcceleration(double elapsed)
	{
		if(elapsed < m_firstTime)
		{
			return m_initialAccel;
		}
		else if(elapsed < m_secondTime)
		{
			return 0.0;
		}

		return m_lastAccel;
	}

	@Nonnull
	@Override
	public Duration getTotalTime(double distance)
	{
		// Distances below 1e-8, negative ones included, take zero time.
		final double distanceTolerance = 1.0e-8;

		if(distance < distanceTolerance)
		{
			return new Duration();
		}

		// initial
		if(m_firstDistance > 0 && distance <= m_firstDistance)
		{
			// Solves 0.5·a·t² + v·t − d = 0 for the first phase. In the example, d = 75 gives t² +
			// 10t − 75 = 0 with roots 5 and −15, so the result is 5 s.
			Double positiveRoot = getPositiveRoot(0.5*m_initialAccel, m_initialSpeed, -distance);
			if(positiveRoot != null)
			{
				return Duration.fromSeconds(positiveRoot.doubleValue());
			}
			else
			{
				throw new IllegalStateException(Localization.getArcLengthInvalid());
			}
		}

		// Cruise
		if(distance <= m_secondDistance)
		{
			// Cruise time grows linearly: d = 100 gives 5 + 25/20 = 6.25 s.
			return Duration.fromSeconds(m_firstTime + (distance - m_firstDistance)/m_targetSpeed);
		}

		// final
		double descentDistance = distance - m_secondDistance;
		// The final quadratic is measured from the cruise end. d = 168.75 leaves 43.75, and −t² +
		// 20t − 43.75 = 0 has roots 2.5 and 17.5; the smaller gives 7.5 + 2.5 = 10 s.
		Double descentRoot = getPositiveRoot(0.5*m_lastAccel, m_targetSpeed, -descentDistance);
		if(descentRoot != null)
		{
			return Duration.fromSeconds(m_secondTime + descentRoot.doubleValue());
		}
		else
		{
			throw new IllegalStateException(Localization.getArcLengthInvalid());
		}
	}

	@Nullable
	private static Double getPositiveRoot(double a, double b, double c)
	{
		// Only one- or two-root results are examined; any other count falls through to null, which
		// both callers turn into an IllegalStateException.
		double[] arrRoots = QuadraticRealPolynomial.realRoots(a, b, c);

		if(arrRoots.length == 1)
		{
			if(arrRoots[0] >= 0)
			{
				return arrRoots[0];
			}
		}
		else if(arrRoots.length ==2)
		{
			if(arrRoots[0] > 0 && arrRoots[1] > 0)
			{
				// Of two positive roots, the smaller is the first time the distance is reached.
				return Math.min(arrRoots[0], arrRoots[1]);
			}
			else if(arrRoots[0] > 0)
			{
				return arrRoots[0];
			}
			else if(arrRoots[1] > 0)
			{
				return arrRoots[1];
			}
			else if(arrRoots[0] == 0 || arrRoots[1] == 0)
			{
				// A zero root is used only when the other root is not positive.
				return 0.0;
			}
		}

		// No valid roots
		return null;
	}


	/**
	 * End time of the first phase, in seconds from the start.
	 */
	private double m_firstTime;
	/**
	 * End time of the cruise, cumulative from the start. It equals m_firstTime when there is no
	 * cruise, and is 0 in the equal-speed and no-acceleration cases.
	 */
	private double m_secondTime;
	private double m_totalTime;
	private double m_firstDistance;
	private double m_secondDistance;
	private double m_initialSpeed;
	private double m_targetSpeed;
	private double m_initialAccel;
	private double m_lastAccel;
}
