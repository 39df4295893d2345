/*
 * A holding-pattern profile that flies at one height and one speed. The outer class only stores
 * settings, through its constructors and setters. createConfigurableProfile validates them and
 * passes their values to a private SimpleConfigurableProfile bound to one surface segment. Route
 * connection code can move that inner profile's speed and height only while its modification flags
 * are set. Its configureProfiles builds path dynamics, reconciles heights with neighbouring
 * profiles, and repeats once if the resulting surface speeds disagree with the dynamics.
 * getMinimumRevolutionsFromTime counts how many laps of the central segment, flown at the set
 * speed, are needed to fill a given time.
 */
package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConstantHeightSegment;
import agi.foundation.routedesign.advanced.HeightConfigurationResult;
import agi.foundation.routedesign.advanced.HoldingPatternProfile;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.SpeedConfigurationResult;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.ConstantSpeedDynamics;
import agi.foundation.routedesign.internal.PathDynamics;
import agi.foundation.routedesign.internal.RouteConnectionUtilities;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.SpeedHeuristics;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;
import agi.foundation.time.Duration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents a holding pattern profile flown at a constant height and speed.
 */
public class ConstantHeightProfile extends HoldingPatternProfile {
  /**
   * Height stored relative to heightReferenceSurface; the inner profile converts it through
   * RouteUtilities whenever it is read or written against another reference.
   */
  private double height;
  /**
   * Only the magnitudes of the two thrust values are used, because createConfigurableProfile
   * applies Math.abs before building ProfileDynamics.
   */
  private double thrustAcceleration;
  private double thrustDeceleration;
  private double speed;
  /**
   * These two flags become the inner profile's initial permissions for route connection code to
   * change speed and height.
   */
  private boolean allowVariationInSpeed;
  private boolean allowVariationInHeight;
  private TerrainProvider heightReferenceSurface;

  /**
   * Initializes a new instance of the {@link ConstantHeightProfile} class.
   */
  public ConstantHeightProfile() {
    // Speed, height and thrust stay zero, and the reference surface stays null, which
    // createConfigurableProfile validates against until a surface is set.
    setAllowVariationInHeight(true);
  }

  /**
   * Initializes a new instance of the {@link ConstantHeightProfile} class.
   *
   * @param speed The speed to set.
   * @param height The height to set.
   * @param heightReference The height reference surface to set.
   */
  public ConstantHeightProfile(
      double speed,
      double height,
      TerrainProvider heightReference) {
    // The TerrainProvider argument selects the five-argument TerrainProvider constructor with zero
    // thrust. That constructor enables both variations, so they are switched off afterwards to
    // keep speed and height fixed.
    this(speed, 0.0, 0.0, height, heightReference);
    this.setAllowVariationInHeight(false);
    this.setAllowVariationInSpeed(false);
  }

  /**
   * Initializes a new instance of the {@link ConstantHeightProfile} class.
   *
   * @param speed The speed to set.
   * @param height The height to set.
   * @param heightReference The height reference surface to set.
   */
  public ConstantHeightProfile(
      double speed,
      double height,
      @Nonnull RouteHeightReference heightReference) {
    // Chains to the RouteHeightReference constructor, which resolves the surface. The two flags
    // are then cleared afterwards because that constructor sets both to true.
    this(speed, 0.0, 0.0, height, heightReference);
    this.setAllowVariationInSpeed(false);
    this.setAllowVariationInHeight(false);
  }

  /**
   * Initializes a new instance of the {@link ConstantHeightProfile} class.
   *
   * @param speed The speed to set.
   * @param thrustAcceleration The thrustAcceleration to set.
   * @param thrustDeceleration The thrustDeceleration to set.
   * @param height The height to set. Height only may be modified if AllowVariationInHeight is true.
   * @param reference The height reference to set.
   */
  public ConstantHeightProfile(
      double speed,
      double thrustAcceleration,
      double thrustDeceleration,
      double height,
      @Nonnull RouteHeightReference reference) {
    this.setAllowVariationInSpeed(true);
    this.setAllowVariationInHeight(true);
    this.setHeight(height);
    this.setSpeed(speed);
    this.setThrustAcceleration(thrustAcceleration);
    this.setThrustDeceleration(thrustDeceleration);

    // MEAN_SEA_LEVEL takes the Earth's mean sea level from the current central-bodies context;
    // every other reference value falls back to a new EllipsoidTerrainProvider.
    if (reference == RouteHeightReference.MEAN_SEA_LEVEL) {
      this.setHeightReferenceSurface(CentralBodiesFacet.getFromContext().getEarth().getMeanSeaLevel());
      // The context may supply no mean-sea-level model, and failing here stops a profile from
      // being built without a surface.
      if (this.getHeightReferenceSurface() == null) {
        throw new IllegalStateException(Localization.getMeanSeaLevelNotAvailable());
      }
    }
    else {
      this.setHeightReferenceSurface(new EllipsoidTerrainProvider());
    }
  }

  /**
   * Initializes a new instance of the {@link ConstantHeightProfile} class.
   *
   * @param speed The speed to set.
   * @param thrustAcceleration The thrustAcceleration to set.
   * @param thrustDeceleration The thrustDeceleration to set.
   * @param height The height to set.
   * @param heightReference The height reference surface to set.
   */
  public ConstantHeightProfile(
      double speed,
      double thrustAcceleration,
      double thrustDeceleration,
      double height,
      TerrainProvider heightReference) {
    this.setAllowVariationInSpeed(true);
    this.setAllowVariationInHeight(true);
    this.setHeight(height);
    this.setSpeed(speed);
    this.setThrustAcceleration(thrustAcceleration);
    this.setThrustDeceleration(thrustDeceleration);
    this.setHeightReferenceSurface(heightReference);
  }

  /**
   * Gets the height.
   */
  public final double getHeight() {
    return this.height;
  }

  /**
   * Sets the height.
   */
  public final void setHeight(double value) {
    this.height = value;
  }

  /**
   * Gets the thrust acceleration.
   */
  public final double getThrustAcceleration() {
    return this.thrustAcceleration;
  }

  /**
   * Sets the thrust acceleration.
   */
  public final void setThrustAcceleration(double value) {
    this.thrustAcceleration = value;
  }

  /**
   * Gets the thrust deceleration.
   */
  public final double getThrustDeceleration() {
    return this.thrustDeceleration;
  }

  /**
   * Sets the thrust deceleration.
   */
  public final void setThrustDeceleration(double value) {
    this.thrustDeceleration = value;
  }

  /**
   * Gets the speed.
   */
  public final double getSpeed() {
    return this.speed;
  }

  /**
   * Sets the speed.
   */
  public final void setSpeed(double value) {
    this.speed = value;
  }

  /**
   * Gets AllowVariationInSpeed.
   */
  public final boolean getAllowVariationInSpeed() {
    return this.allowVariationInSpeed;
  }

  /**
   * Sets AllowVariationInSpeed.
   */
  public final void setAllowVariationInSpeed(boolean value) {
    this.allowVariationInSpeed = value;
  }

  /**
   * Gets AllowVariationInHeight.
   */
  public final boolean getAllowVariationInHeight() {
    return this.allowVariationInHeight;
  }

  /**
   * Sets AllowVariationInHeight.
   */
  public final void setAllowVariationInHeight(boolean value) {
    this.allowVariationInHeight = value;
  }

  /**
   * Gets the reference surface that the height is measured from.
   */
  public final TerrainProvider getHeightReferenceSurface() {
    return this.heightReferenceSurface;
  }

  /**
   * Sets the reference surface that the height is measured from.
   */
  public final void setHeightReferenceSurface(TerrainProvider value) {
    this.heightReferenceSurface = value;
  }

  @Override
  public ConfigurableProfile createConfigurableProfile(SurfaceSegment segment) {
    // Validation happens here rather than in the setters, so fields may hold invalid values until
    // configuration; a speed of zero passes the non-negative check.
    PropertyInvalidException.validateNonNegative(this.getSpeed(), "Speed");
    PropertyInvalidException.validateNonNull(this.getHeightReferenceSurface(), "HeightReferenceSurface");

    // Only the last two dynamics arguments carry values, the thrust magnitudes; the first four are
    // passed as zero.
    ProfileDynamics dynamics =
        new ProfileDynamics(
            0.0,
            0.0,
            0.0,
            0.0,
            Math.abs(this.getThrustAcceleration()),
            Math.abs(this.getThrustDeceleration()));

    // The configured speed is wrapped with SpeedReference.TOTAL.
    ProfileSpeed speed = new ProfileSpeed(this.getSpeed(), SpeedReference.TOTAL);
    return new SimpleConfigurableProfile(
        segment,
        speed,
        dynamics,
        this.getHeight(),
        this.getHeightReferenceSurface(),
        this.getAllowVariationInSpeed(),
        this.getAllowVariationInHeight());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getMinimumRevolutionsFromTime(
      @Nonnull Duration time,
      SurfaceSegment entrySegment,
      SurfaceSegment exitSegment,
      SurfaceSegment centralSegment) {
    // Returns the smallest lap count whose total flight time reaches the given time. Example:
    // entry and exit legs of 1000 m each, a 4000 m central segment, 100 m/s and 100 s. The fixed
    // legs take 20 s, one lap gives 60 s, and two laps give exactly 100 s, which is not greater
    // than 100, so the result is 2.
    double speed = this.getSpeed();
    double fixedDistance = 0;
    double revolutionsDistance = 0;

    // Entry and exit segments are optional; a null one adds no distance, while centralSegment is
    // dereferenced and must be non-null.
    if (exitSegment != null) {
      fixedDistance += exitSegment.getSurfaceDistance();
    }

    if (entrySegment != null) {
      fixedDistance += entrySegment.getSurfaceDistance();
    }

    int revolutions = 0;
    double revolutionDistance = centralSegment.getSurfaceDistance();
    while (time.getTotalSeconds() > (fixedDistance + revolutionsDistance) / speed) {
      revolutions++;

      // Recomputed from the count each pass rather than accumulated.
      revolutionsDistance = revolutions * revolutionDistance;
    }

    return revolutions;
  }

  /**
   * A per-segment working copy whose speed and height can be adjusted while connecting to
   * neighbouring profiles. It keeps one height and one speed shared by both ends of the segment.
   */
  private static class SimpleConfigurableProfile extends ConfigurableProfile {
    private boolean m_allowModificationOfHeight;
    private boolean m_allowModificationOfSpeed;
    private double m_height;
    private double m_targetHeight;
    private SurfaceSegment m_segment;
    private ProfileSpeed m_speed;
    private ProfileSpeed m_targetSpeed;
    private PathDynamics m_configuredDynamics;
    private ProfileDynamics m_dynamics;
    private TerrainProvider m_heightReference;

    /**
     * Initializes a new instance of the {@link SimpleConfigurableProfile} class.
     */
    public SimpleConfigurableProfile(
        SurfaceSegment segment,
        ProfileSpeed speed,
        ProfileDynamics dynamics,
        double height,
        TerrainProvider heightReference,
        boolean allowModificationOfSpeed,
        boolean allowModificationOfHeight) {
      m_segment = segment;
      m_speed = speed;
      m_height = height;
      m_dynamics = dynamics;
      m_heightReference = heightReference;
      m_allowModificationOfHeight = allowModificationOfHeight;
      m_allowModificationOfSpeed = allowModificationOfSpeed;

      // The target fields are assigned only here, so the target getters keep reporting the
      // originally requested values even after the setters move m_speed or m_height.
      m_targetSpeed = m_speed;
      m_targetHeight = height;
    }

    @Override
    public void freezeInitialConditions() {
      // Both freeze methods clear both flags, because a single height and speed serve both ends.
      // Freezing either end therefore locks the whole segment, and later set calls are silently
      // ignored.
      m_allowModificationOfHeight = false;
      m_allowModificationOfSpeed = false;
    }

    @Override
    public void freezeFinalConditions() {
      m_allowModificationOfSpeed = false;
      m_allowModificationOfHeight = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ProfileSegment getProfileSegment() {
      // A null segment yields no profile segment. Otherwise, if configureProfiles has not run yet,
      // it runs now with no neighbours and no progress so that dynamics exist.
      if (m_segment != null) {
        if (m_configuredDynamics == null) {
          this.configureProfiles(null, null, null);
          assert m_configuredDynamics != null : "m_configuredDynamics != null";
        }

        return new ConstantHeightSegment(
          m_segment,
          m_configuredDynamics,
          m_height,
          m_heightReference);
      }

      return null;
    }

    @Override
    public double getInitialHeight() {
      // The stored height is converted out of m_heightReference at the segment's start point.
      // getFinalHeight does the same at the end point, so the two can differ when the reference
      // surface varies along the segment.
      return RouteUtilities.convertHeightToReference(
        m_heightReference,
        null,
        m_segment.getInitialSurfacePoint(),
        m_height);
    }

    @Override
    public void setInitialHeight(double value) {
      // The value is converted back into m_heightReference at the start point. Because initial and
      // final setters write the same field, whichever is called last wins.
      if (m_allowModificationOfHeight) {
        m_height = RouteUtilities.convertHeightToReference(
          null,
          m_heightReference,
          m_segment.getInitialSurfacePoint(),
          value);
      }
    }

    @Override
    public double getFinalHeight() {
      return RouteUtilities.convertHeightToReference(
        m_heightReference,
        null,
        m_segment.getFinalSurfacePoint(),
        m_height);
    }

    @Override
    public void setFinalHeight(double value) {
      if (m_allowModificationOfHeight) {
        m_height = RouteUtilities.convertHeightToReference(
          null,
          m_heightReference,
          m_segment.getFinalSurfacePoint(),
          value);
      }
    }

    @Override
    public TerrainProvider getHeightReferenceSurface() {
      return m_heightReference;
    }

    @Override
    public ProfileConfigurationResult configureProfiles(
        ConfigurableProfile previousProfile,
        ConfigurableProfile nextProfile,
        ITrackCalculationProgress progress) {
      // Progress is reported once, at 100, after all the work; there are no intermediate reports.
      ProfileConfigurationResult result = configureProfiles(previousProfile, nextProfile);
      if (progress != null) {
        progress.reportProgress(100, null);
      }

      return result;
    }

    @Nonnull
    private final ProfileConfigurationResult configureProfiles(
        @Nullable ConfigurableProfile previousProfile,
        @Nullable ConfigurableProfile nextProfile) {
      // The loop runs at most twice: tries is incremented before the test, so after the first pass
      // 1 < 2 allows a repeat and after the second pass 2 < 2 ends it.
      int tries = 0;
      double initialDynamicSpeed;
      double finalDynamicSpeed;
      double initialSurfaceSpeed;
      double finalSurfaceSpeed;
      SpeedConfigurationResult speedResult;
      HeightConfigurationResult heightResult;
      do {
        // With speed variation allowed, dynamics come from RouteConnectionUtilities using
        // m_dynamics. The initial and final dynamic speeds are the first derivative of arc length
        // at time zero and at the time needed to cover the segment's surface distance.
        if (m_allowModificationOfSpeed) {
          SpeedConfigurationResult resultSpeedInitial =
              RouteConnectionUtilities.configureDynamics(
                  previousProfile,
                  nextProfile,
                  this,
                  m_segment,
                  true);

          // A one-element array serves as an out parameter for the end-speed result of the
          // dynamics call.
          SpeedConfigurationResult[] resultSpeedFinal = new SpeedConfigurationResult[] { null };
          PathDynamics dynamics = RouteConnectionUtilities.configureDynamics(
              previousProfile,
              nextProfile,
              this,
              m_dynamics,
              m_segment,
              resultSpeedFinal);

          SpeedConfigurationResult resultSpeedFinalResult = resultSpeedFinal[0];
          m_configuredDynamics = dynamics;
          initialDynamicSpeed = m_configuredDynamics.getArcLength(new Duration(), 1).getFirstDerivative();

          finalDynamicSpeed = m_configuredDynamics.getArcLength(
              m_configuredDynamics.getTotalTime(m_segment.getSurfaceDistance()),
              1).getFirstDerivative();

          // The start and end connection statuses are merged into one speed result.
          SpeedConfigurationStatus speedStatus = RouteConnectionUtilities.updateStatus(
              resultSpeedInitial.getConnectionStatus(),
              resultSpeedFinalResult.getConnectionStatus());

          speedResult = new SpeedConfigurationResult(speedStatus);
        }
        else {
          // With speed fixed, the surface speed is taken from m_speed with zero height rate and
          // flown at constant speed over the segment. configureDynamics is still called, with
          // false, to produce the speed result.
          double speed = SpeedHeuristics.getSurfaceSpeed(m_speed, 0.0);
          initialDynamicSpeed = speed;
          finalDynamicSpeed = speed;
          m_configuredDynamics = new ConstantSpeedDynamics(speed, m_segment.getSurfaceDistance());
          speedResult =
              RouteConnectionUtilities.configureDynamics(
                  previousProfile,
                  nextProfile,
                  this,
                  m_segment,
                  false);
        }

        // Heights are reconciled after the speed work in every pass, against the neighbours as
        // they currently stand.
        heightResult =
            RouteConnectionUtilities.configureProfileHeights(
                previousProfile,
                this,
                nextProfile,
                m_segment);

        // Surface speeds are recomputed from the current speeds, which the calls above may have
        // changed through the setters, and from the height rates. A difference above 1e-8 at
        // either end triggers the second pass.
        initialSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(this.getInitialSpeed(), this.getInitialHeightRate());
        finalSurfaceSpeed = SpeedHeuristics.getSurfaceSpeed(this.getFinalSpeed(), this.getFinalHeightRate());
      }
      while (++tries < 2 && (Math.abs(initialSurfaceSpeed - initialDynamicSpeed) > 1e-8 || Math.abs(finalSurfaceSpeed
          - finalDynamicSpeed) > 1e-8));

      return new ProfileConfigurationResult(heightResult, speedResult);
    }

    @Override
    public boolean getAllowModificationOfInitialHeight() {
      return this.m_allowModificationOfHeight;
    }

    @Override
    public boolean getAllowModificationOfFinalHeight() {
      return this.m_allowModificationOfHeight;
    }

    @Override
    public ProfileSpeed getInitialSpeed() {
      // Initial and final speed share m_speed, so setting either one changes both.
      return m_speed;
    }

    @Override
    public void setInitialSpeed(ProfileSpeed value) {
      if (m_allowModificationOfSpeed) {
        m_speed = value;
      }
    }

    @Override
    public ProfileSpeed getFinalSpeed() {
      return m_speed;
    }

    @Override
    public void setFinalSpeed(ProfileSpeed value) {
      if (m_allowModificationOfSpeed) {
        m_speed = value;
      }
    }

    @Override
    public boolean getAllowModificationOfInitialSpeed() {
      return m_allowModificationOfSpeed;
    }

    @Override
    public boolean getAllowModificationOfFinalSpeed() {
      return m_allowModificationOfSpeed;
    }

    @Override
    public double getInitialHeightRate() {
      // The height rate is zero relative to m_heightReference and is converted into the caller's
      // reference using the start point, heading and surface speed. It can therefore be nonzero
      // over a varying surface.
      return RouteUtilities.convertHeightRateToReference(
        m_heightReference,
        null,
        m_segment.getInitialSurfacePoint(),
        m_segment.getInitialHeading(),
        SpeedHeuristics.getSurfaceSpeed(this.getInitialSpeed(), 0.0),
        0.0);
    }

    /**
     * Height-rate setters do nothing, matching the getters below that always report height-rate
     * modification as not allowed.
     */
    @Override
    public void setInitialHeightRate(double value) {
    }

    @Override
    public double getFinalHeightRate() {
      return RouteUtilities.convertHeightRateToReference(
        m_heightReference,
        null,
        m_segment.getFinalSurfacePoint(),
        m_segment.getFinalHeading(),
        SpeedHeuristics.getSurfaceSpeed(this.getFinalSpeed(), 0.0),
        0.0);
    }

    @Override
    public void setFinalHeightRate(double value) {
    }

    @Override
    public boolean getAllowModificationOfInitialHeightRate() {
      return false;
    }

    @Override
    public boolean getAllowModificationOfFinalHeightRate() {
      return false;
    }

    @Override
    public double getTargetInitialHeight() {
      // Target heights use the same conversion as the current heights but start from the
      // unchanging m_targetHeight.
      return RouteUtilities.convertHeightToReference(
        m_heightReference,
        null,
        m_segment.getInitialSurfacePoint(),
        m_targetHeight);
    }

    @Override
    public double getTargetFinalHeight() {
      return RouteUtilities.convertHeightToReference(
        m_heightReference,
        null,
        m_segment.getFinalSurfacePoint(),
        m_targetHeight);
    }

    @Override
    public ProfileSpeed getTargetInitialSpeed() {
      return m_targetSpeed;
    }

    @Override
    public ProfileSpeed getTargetFinalSpeed() {
      return m_targetSpeed;
    }

    @Override
    public double getTargetInitialHeightRate() {
      // Unlike getInitialHeightRate, this computes the surface speed with the current height rate
      // and converts that rate itself rather than zero.
      return RouteUtilities.convertHeightRateToReference(
        m_heightReference,
        null,
        m_segment.getInitialSurfacePoint(),
        m_segment.getInitialHeading(),
        SpeedHeuristics.getSurfaceSpeed(this.getInitialSpeed(), this.getInitialHeightRate()),
        this.getInitialHeightRate());
    }

    @Override
    public double getTargetFinalHeightRate() {
      return RouteUtilities.convertHeightRateToReference(
        m_heightReference,
        null,
        m_segment.getFinalSurfacePoint(),
        m_segment.getFinalHeading(),
        SpeedHeuristics.getSurfaceSpeed(this.getFinalSpeed(), this.getFinalHeightRate()),
        this.getFinalHeightRate());
    }
  }
}
