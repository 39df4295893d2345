package agi.foundation.routedesign.advanced;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.routedesign.ProfileSpeed;
import agi.foundation.routedesign.RouteProfile;
import agi.foundation.routedesign.SpeedReference;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

/**
 * A RouteProfile representing a static profile.
 */
public class StaticRouteProfile
	extends RouteProfile
{
	/**
	 * Initializes a new instance of the StaticRouteProfile class.
	 */
	public StaticRouteProfile()
	{
	}

	/**
	 * Initializes a new instance of the StaticRouteProfile class.
	 * 
	 * @param segment The profile segment.
	 */
	public StaticRouteProfile(ProfileSegment segment)
	{
		// No null check is made. A null segment fails later in createConfigurableProfile.
		this.setCustomSegment(segment);
	}

	/**
	 * Gets and sets the ProfileSegment for the route profile.
	 */
	public final ProfileSegment getCustomSegment()
	{
		return backingField$CustomSegment;
	}

	public final void setCustomSegment(ProfileSegment value)
	{
		backingField$CustomSegment = value;
	}

	/**
	 * Creates a ConfigurableProfile using the profile defined by the StaticRouteProfile along the specified surface path.
	 * 
	 * @param surfaceSegment SurfaceSegment to configure along.
	 * 
	 * @return The ConfigurableProfile for the provided surface segment.
	 */
	@Override
	public ConfigurableProfile createConfigurableProfile(SurfaceSegment surfaceSegment)
	{
		// Throws if the segment length doesn't match the surface path; see
		// StaticConfigurableProfile.
		return new StaticConfigurableProfile(this.getCustomSegment(), surfaceSegment);
	}

	private ProfileSegment backingField$CustomSegment;

	/**
	 * A ConfigurableProfile which wraps a static ProfileSegment.
	 */
	public static class StaticConfigurableProfile
		extends ConfigurableProfile
	{
		/**
		 * Initializes a new instance of the StaticConfigurableProfile class.
		 * 
		 * @param segment The ProfileSegment.
		 * @param surfacePath The SurfaceSegment.
		 */
		public StaticConfigurableProfile(ProfileSegment segment, SurfaceSegment surfacePath)
		{
			// The distance the segment covers by its total time must equal the path length to
			// rounding, within 1e-12 of the length (and at least 1e-12 meters). For example, 1000.0
			// against 1000.0000001 throws. A longer profile is rejected too, despite the error text.
			if (Math.abs(segment.getSurfaceMotion(segment.getTotalTime()) - surfacePath.getSurfaceDistance()) > 1e-12 * Math.max(1.0, surfacePath.getSurfaceDistance()))
			{
				throw new IllegalStateException(Localization.getProfileNotLongEnough());
			}

			m_segment = segment;
			m_surfacePath = surfacePath;
		}

		/**
		 * Gets the ProfileSegment associated with the ConfigurableProfile.
		 * 
		 * @return The ProfileSegment associated with the ConfigurableProfile.
		 */
		@Override
		public ProfileSegment getProfileSegment()
		{
			return m_segment;
		}

		/**
		 * This constraints the profiles, configuring them so that if either is moved
		 * along the surface curve, or configured against their own surface curves,
		 * they result in the same height and speed profiles.
		 * 
		 * The configured profiles may not necessarily be independent of surface curve,
		 * depending on the degree of flexibility available in the profiles themselves.
		 * However, any state values which are independent 
		 * (for instance, a speed which is independent of its surface curve)
		 * will be modified to match.
		 * 
		 * You may need to re-configure the profiles against their own surface curves 
		 * additional times to ensure that a consistent state has been reached.
		 * This can be done as necessary by calling the version of ConfigureProfile
		 * which accepts a single profile.
		 * 
		 * This procedure can be used to make different types of profiles match.
		 * Therefore, use caution as state or parameters might not match either old state or each other,
		 * especially if the profiles don't have matching capabilities.
		 * 
		 * @param otherProfile The other profile to configure against.
		 * @param target The target for the connection.
		 * @param progress A progress object used to indicate current operation status and the cancel/abort flag.
		 * 
		 * @return A report on the status of the connection process and whether the profile needed modification.
		 */
		@Override
		public ProfileConfigurationResult configureProfiles(ConfigurableProfile otherProfile, ConfigurableProfile target, ITrackCalculationProgress progress)
		{
			// This profile is passed as the source and the target as the other end. Heights are
			// configured before dynamics.
			HeightConfigurationResult heightResult = RouteConnectionUtilities.configureProfileHeights(otherProfile, this, target, m_surfacePath);
			// Note the different argument order from the height call; false is passed as the final
			// flag.
			SpeedConfigurationResult speedResult = RouteConnectionUtilities.configureDynamics(otherProfile, target, this, m_surfacePath, false);
			return new ProfileConfigurationResult(heightResult, speedResult);
		}

		/**
		 * Gets or sets the initial height of the ConfigurableProfile.
		 */
		@Override
		public double getInitialHeight()
		{
			// A zero Duration means the start of the segment. The height is converted from the
			// segment's own reference to the shape, as the other profiles report it.
			return RouteUtilities.convertHeightToReference(getHeightReferenceSurface(), null, m_surfacePath.getInitialSurfacePoint(), m_segment.getHeight(new Duration()));
		}

		/**
		 * Setters are ignored because the segment is fixed, and the getAllowModification methods
		 * report false to match.
		 */
		@Override
		public void setInitialHeight(double value)
		{
			// Do nothing - this cannot be modified.
		}

		/**
		 * Gets or sets the final height of the ConfigurableProfile.
		 */
		@Override
		public double getFinalHeight()
		{
			return RouteUtilities.convertHeightToReference(m_segment.getHeightReference(m_segment.getTotalTime()), null, m_surfacePath.getFinalSurfacePoint(), m_segment.getHeight(m_segment.getTotalTime()));
		}

		@Override
		public void setFinalHeight(double value)
		{
			// Do nothing - this cannot be modified.
		}

		/**
		 * Gets the target value for initial height.
		 * For a static profile, this will always be the same as InitialHeight.
		 */
		@Override
		public double getTargetInitialHeight()
		{
			return this.getInitialHeight();
		}

		/**
		 * Gets the target value for final height.
		 * For a static profile, this will always be the same as FinalHeight.
		 */
		@Override
		public double getTargetFinalHeight()
		{
			return this.getFinalHeight();
		}

		/**
		 * Gets the surface to which the ConfigurableProfile's height is referenced.
		 */
		@Override
		public TerrainProvider getHeightReferenceSurface()
		{
			// Only the reference at the start is reported, even if the segment's reference changes
			// over time.
			return m_segment.getHeightReference(new Duration());
		}

		/**
		 * Gets a value indicating whether segment allows initial height to be modified.  Always returns <see langword="false" />.
		 */
		@Override
		public boolean getAllowModificationOfInitialHeight()
		{
			return false;
		}

		/**
		 * Gets a value indicating whether segment allows final height to be modified.  Always returns <see langword="false" />.
		 */
		@Override
		public boolean getAllowModificationOfFinalHeight()
		{
			return false;
		}

		/**
		 * Gets or sets the initial speed of the ConfigurableProfile.
		 */
		@Override
		public ProfileSpeed getInitialSpeed()
		{
			// Total speed is the root of the sum of squares of the ground speed and the vertical
			// rate. For example, 3 and 4 give 5 m/s.
			double xyz = m_segment.getSurfaceMotion(new Duration(), 1).getFirstDerivative();
			double x = m_segment.getHeight(new Duration(), 1).getFirstDerivative();
			return new ProfileSpeed(Math.sqrt(xyz * xyz + x * x), SpeedReference.TOTAL);
		}

		@Override
		public void setInitialSpeed(ProfileSpeed value)
		{
			// Do nothing - this cannot be modified.
		}

		/**
		 * Gets or sets the final speed of the ConfigurableProfile.
		 */
		@Override
		public ProfileSpeed getFinalSpeed()
		{
			// Evaluated at the end of the segment; otherwise the same as getInitialSpeed.
			double xyz = m_segment.getSurfaceMotion(m_segment.getTotalTime(), 1).getFirstDerivative();
			double x = m_segment.getHeight(m_segment.getTotalTime(), 1).getFirstDerivative();
			return new ProfileSpeed(Math.sqrt(xyz * xyz + x * x), SpeedReference.TOTAL);
		}

		@Override
		public void setFinalSpeed(ProfileSpeed value)
		{
			// Do nothing - this cannot be modified.
		}

		/**
		 * Gets the target value for initial speed.
		 * For a static profile, this will always be the same as InitialSpeed.
		 */
		@Override
		public ProfileSpeed getTargetInitialSpeed()
		{
			return this.getInitialSpeed();
		}

		/**
		 * Gets the target value for final speed.
		 * For a static profile, this will always be the same as FinalSpeed.
		 */
		@Override
		public ProfileSpeed getTargetFinalSpeed()
		{
			return this.getFinalSpeed();
		}

		/**
		 * Gets a value indicating whether segment allows initial speed to be modified.  Always returns <see langword="false" />.
		 */
		@Override
		public boolean getAllowModificationOfInitialSpeed()
		{
			return false;
		}

		/**
		 * Gets a value indicating whether segment allows final speed to be modified.  Always returns <see langword="false" />.
		 */
		@Override
		public boolean getAllowModificationOfFinalSpeed()
		{
			return false;
		}

		/**
		 * Gets or sets the initial height rate of the ConfigurableProfile.
		 */
		@Override
		public double getInitialHeightRate()
		{
			return m_segment.getHeight(new Duration(), 1).getFirstDerivative();
		}

		@Override
		public void setInitialHeightRate(double value)
		{
			// Do nothing - this cannot be modified.
		}

		/**
		 * Gets or sets the final height rate of the ConfigurableProfile.
		 */
		@Override
		public double getFinalHeightRate()
		{
			return m_segment.getHeight(m_segment.getTotalTime(), 1).getFirstDerivative();
		}

		@Override
		public void setFinalHeightRate(double value)
		{
			// Do nothing - this cannot be modified.
		}

		/**
		 * Gets the target value for initial height rate.
		 * For a static profile, this will always be the same as InitialHeightRate.
		 */
		@Override
		public double getTargetInitialHeightRate()
		{
			return this.getInitialHeightRate();
		}

		/**
		 * Gets the target value for final height rate.
		 * For a static profile, this will always be the same as FinalHeightRate.
		 */
		@Override
		public double getTargetFinalHeightRate()
		{
			return this.getFinalHeightRate();
		}

		/**
		 * Gets a value indicating whether segment allows initial height rate to be modified.  Always returns <see langword="false" />.
		 */
		@Override
		public boolean getAllowModificationOfInitialHeightRate()
		{
			return false;
		}

		/**
		 * Gets a value indicating whether segment allows final height rate to be modified.  Always returns <see langword="false" />.
		 */
		@Override
		public boolean getAllowModificationOfFinalHeightRate()
		{
			return false;
		}

		/**
		 * Conditions are fixed already, so there is nothing to freeze.
		 */
		@Override
		public void freezeInitialConditions()
		{
			// Do nothing.
		}

		@Override
		public void freezeFinalConditions()
		{
			// Do nothing.
		}

		private ProfileSegment m_segment;
		private SurfaceSegment m_surfacePath;
	}
}
