package agi.foundation.routedesign;

import agi.foundation.ITrackCalculationProgress;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.advanced.ConfigurableConnection;
import agi.foundation.routedesign.advanced.ConfigurableProfile;
import agi.foundation.routedesign.advanced.ConfigurableSurfaceProcedure;
import agi.foundation.routedesign.advanced.GeodesicConnectionStrategy;
import agi.foundation.routedesign.advanced.HeightConfigurationStatus;
import agi.foundation.routedesign.advanced.IConfigurableProfileConnection;
import agi.foundation.routedesign.advanced.ProfileConfigurationResult;
import agi.foundation.routedesign.advanced.ProfileSegment;
import agi.foundation.routedesign.advanced.RhumbLineConnectionStrategy;
import agi.foundation.routedesign.advanced.SpeedConfigurationStatus;
import agi.foundation.routedesign.advanced.SurfaceSegment;
import agi.foundation.routedesign.internal.RouteUtilities;
import agi.foundation.routedesign.internal.SimpleConnection;
import agi.foundation.terrain.TerrainProvider;

import javax.annotation.Nonnull;

/**
 * The [ProfileRouteConnection] represents a connection between two surface procedures that uses a route profile.
 */
public class ProfileRouteConnection extends RouteConnection {
  /**
   * Left null by the no-argument constructor, so createConfigurableProfile fails until a profile
   * has been set; the ellipsoid and profile constructor stores whatever it is given, null
   * included.
   */
  private RouteProfile m_profile;

  /**
   * Constructs a new instance.
   */
  public ProfileRouteConnection() {
    // Explicitly rhumb line rather than KindOfSurfaceConnection.getDefault(), so the no-argument
    // constructor matches the two-argument one.
    m_kindOfConnection = KindOfSurfaceConnection.RHUMB_LINE;
  }

  /**
   * Constructs a new instance using a rhumb-line connection.
   *
   * @param ellipsoid The ellipsoid used to perform geometry operations.
   * @param profile The profile used to describe the details of the connection.
   */
  public ProfileRouteConnection(Ellipsoid ellipsoid, RouteProfile profile) {
    this(ellipsoid, profile, KindOfSurfaceConnection.RHUMB_LINE);
  }

  /**
   * Constructs a new instance using the specified kind of connection.
   *
   * @param ellipsoid The ellipsoid used to perform geometry operations.
   * @param profile The profile used to describe the details of the connection.
   * @param kindOfConnection The kind of connection used on the surface shape.
   */
  public ProfileRouteConnection(Ellipsoid ellipsoid, RouteProfile profile, @Nonnull KindOfSurfaceConnection kindOfConnection) {
    super(ellipsoid);
    m_profile = profile;
    m_kindOfConnection = kindOfConnection;
  }

  /**
   * Constructs a new instance by cloning an existing one, while optionally cloning all of that instance's references.
   *
   * @param source The instance to clone.
   * @param context The context that tracks cloned objects and provides options to control the cloning process.
   */
  protected ProfileRouteConnection(@Nonnull ProfileRouteConnection source, @Nonnull CopyContext context) {
    super(source, context);
    m_kindOfConnection = source.m_kindOfConnection;
    // The profile goes through the copy context so a deep copy can substitute a cloned profile,
    // while a shallow copy keeps sharing the source's instance.
    m_profile = context.updateReference(source.m_profile);
  }

  /**
   * Creates a copy of this instance.
   *
   * @param context The context that tracks cloned objects and provides options to control the cloning process.
   * @return A copy of this instance.
   */
  public Object clone(CopyContext context) {
    return new ProfileRouteConnection(this, context);
  }

  /**
   * Determines whether another object has the same definition as this instance.
   *
   * @param other The other object to compare with this instance.
   * @return True if the two objects have the same definition; otherwise, false.
   */
  @Override
  protected final boolean checkForSameDefinition(RouteConnection other) {
    // Any other RouteConnection subtype compares as different, so a mixed pair never reaches the
    // typed overload.
    ProfileRouteConnection otherConnection = other instanceof ProfileRouteConnection ? (ProfileRouteConnection)other : null;
    return otherConnection != null
           && areSameDefinition(m_kindOfConnection, otherConnection.m_kindOfConnection)
           && areSameDefinition(m_profile, otherConnection.m_profile)
           && checkForSameDefinition(otherConnection);
  }

  /**
   * Determines whether another object has the same definition as this instance.
   *
   * @param other The other object to compare with this instance.
   * @return True if the two objects have the same definition; otherwise, false.
   */
  protected boolean checkForSameDefinition(ProfileRouteConnection other) {
    // Exact class match keeps a subclass that fails to override this from comparing equal to a
    // plain ProfileRouteConnection.
    return other != null && other.getClass() == ProfileRouteConnection.class;
  }

  /**
   * Gets the computational hash code of the current definition of the object.
   *
   * @return The computational hash code.
   */
  @Override
  protected int computeCurrentDefinitionHashCode() {
    // The constant seeds the hash for this type; it must change together with whatever
    // checkForSameDefinition compares, or equal definitions could hash differently.
    return HashCode.combine(795650596, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_kindOfConnection), DefinitionalObject.getDefinitionHashCode(m_profile));
  }

  /**
   * Constructs a connection between the two surface procedures using the configured kind of surface connection.
   *
   * @param initialSurfaceProcedure The initial surface procedure used as the initial condition for the connection.
   * @param finalSurfaceProcedure The final surface procedure used as the final condition for the connection.
   * @param initialRouteProcedure The initial route procedure used as the initial condition for the connection.
   * @param finalRouteProcedure The final route procedure used as the final condition for the connection.
   * @return The constructed connection.
   */
  @Override
  public ConfigurableConnection createConnection(ConfigurableSurfaceProcedure initialSurfaceProcedure, ConfigurableSurfaceProcedure finalSurfaceProcedure, RouteProcedure initialRouteProcedure, RouteProcedure finalRouteProcedure) {
    // Only the two listed kinds build a connection; a new enum constant added without a case here
    // falls through to the exception.
    switch (m_kindOfConnection) {
      case RHUMB_LINE:
        return SimpleConnection.createConnection(initialSurfaceProcedure, finalSurfaceProcedure, new RhumbLineConnectionStrategy(getSurfaceShape()));
      case GEODESIC:
        return SimpleConnection.createConnection(initialSurfaceProcedure, finalSurfaceProcedure, new GeodesicConnectionStrategy(getSurfaceShape()));
    }

    throw new UnsupportedCaseException();
  }

  /**
   * Gets the profile to be used between the two tactical procedures to construct a geometry for the segment.
   */
  public final RouteProfile getRouteProfile() {
    return m_profile;
  }

  /**
   * Sets the profile to be used between the two tactical procedures to construct a geometry for the segment.
   */
  public final void setRouteProfile(RouteProfile value) {
    // Throws once the object is frozen, so a connection whose definition is already in use cannot
    // have its profile swapped.
    throwIfFrozen();
    m_profile = value;
  }

  /**
   * Creates a ConfigurableProfile for the specified surface segment.
   *
   * @param surfaceSegment The surface segment to construct a profile for.
   * @return A ConfigurableProfile.
   */
  @Override
  public ConfigurableProfile createConfigurableProfile(SurfaceSegment surfaceSegment) {
    // The wrapper is created each time, so each surface segment gets its own configurable state
    // and never shares it with another connection.
    return new SimpleConfigurableProfile(m_profile.createConfigurableProfile(surfaceSegment));
  }

  /**
   * Gets how the surface connection is computed.
   */
  @Nonnull
  public final KindOfSurfaceConnection getKindOfSurfaceConnection() {
    return m_kindOfConnection;
  }

  /**
   * Sets how the surface connection is computed.
   */
  public final void setKindOfSurfaceConnection(@Nonnull KindOfSurfaceConnection value) {
    // Same frozen check as the profile setter, since the kind of connection is part of the
    // definition hash.
    throwIfFrozen();
    m_kindOfConnection = value;
  }

  /**
   * Holds a value for the field KindOfConnection.
   */
  @Nonnull
  private KindOfSurfaceConnection m_kindOfConnection = KindOfSurfaceConnection.getDefault();

  /**
   * Wraps a configurable profile so that it can be configured as a connection between two profiles.
   */
  private final static class SimpleConfigurableProfile extends ConfigurableProfile {
    /**
     * Every property below delegates here, so the wrapper adds behaviour only in
     * configureProfiles.
     */
    private ConfigurableProfile m_profile;

    /**
     * Constructs a new instance.
     */
    public SimpleConfigurableProfile(ConfigurableProfile profile) {
      m_profile = profile;
    }

    /**
     * Gets the segment the ProfileSegment is constructed from.
     */
    @Override
    public ProfileSegment getProfileSegment() {
      return m_profile.getProfileSegment();
    }

    /**
     * Attempts to configure the profiles for a connection between two tactical procedures to meet certain constraints.
     *
     * @param initialProfile The initial profile that is the origin of the connection.
     * @param finalProfile The final profile that is the destination of the connection.
     * @param monitor Indicates progress of the configuration and provides a mechanism to cancel the configuration.
     * @return The height and speed configuration of the ConfigurableState.
     */
    @Override
    public ProfileConfigurationResult configureProfiles(ConfigurableProfile initialProfile, ConfigurableProfile finalProfile, ITrackCalculationProgress monitor) {
      // A missing neighbour leaves nothing to match against, so the result is a configuration
      // error with unknown speed and the wrapped profile is left unchanged.
      if (initialProfile == null || finalProfile == null) {
        return new ProfileConfigurationResult(HeightConfigurationStatus.OTHER_CONFIGURATION_ERROR, SpeedConfigurationStatus.UNKNOWN);
      }

      // A profile that knows how to act as a connection handles the matching itself, and the
      // generic matching below is skipped.
      IConfigurableProfileConnection profileConnection = m_profile instanceof IConfigurableProfileConnection ? (IConfigurableProfileConnection)m_profile : null;
      if (profileConnection != null) {
        return profileConnection.configureProfileAsConnection(initialProfile, finalProfile, monitor);
      }

      // Match up the initial and final conditions to our underlying profile.
      m_profile.setFinalHeight(finalProfile.getInitialHeight());
      // The final rate must be set before the speed conversion below, which reads it back as the
      // target rate.
      m_profile.setFinalHeightRate(finalProfile.getInitialHeightRate());
      // The speed is converted into the reference this profile already uses at its end, because
      // the neighbour may state it against a different one.
      m_profile.setFinalSpeed(RouteUtilities.convertSpeedToReference(
        finalProfile.getInitialSpeed(),
        finalProfile.getInitialHeightRate(),
        m_profile.getFinalHeightRate(),
        m_profile.getFinalSpeed().getSpeedReference()));

      // The start of this profile takes on the end of the preceding one, mirroring the
      // final-condition step above.
      m_profile.setInitialHeight(initialProfile.getFinalHeight());
      // Set before the initial speed conversion for the same reason as the final rate.
      m_profile.setInitialHeightRate(initialProfile.getFinalHeightRate());
      // Converted into this profile's own initial speed reference, taking the rate change into
      // account.
      m_profile.setInitialSpeed(RouteUtilities.convertSpeedToReference(
        initialProfile.getFinalSpeed(),
        initialProfile.getFinalHeightRate(),
        m_profile.getInitialHeightRate(),
        m_profile.getInitialSpeed().getSpeedReference()));

      // Runs only after both ends are matched, so the wrapped profile configures against its
      // neighbours' conditions.
      return m_profile.configureProfiles(initialProfile, finalProfile, monitor);
    }

    /**
     * Gets the initial height of the profile.
     */
    @Override
    public double getInitialHeight() {
      return m_profile.getInitialHeight();
    }

    /**
     * Sets the initial height of the profile.
     */
    @Override
    public void setInitialHeight(double value) {
      m_profile.setInitialHeight(value);
    }

    /**
     * Gets the final height of the profile.
     */
    @Override
    public double getFinalHeight() {
      return m_profile.getFinalHeight();
    }

    /**
     * Sets the final height of the profile.
     */
    @Override
    public void setFinalHeight(double value) {
      m_profile.setFinalHeight(value);
    }

    /**
     * Gets the reference surface for the target height.
     */
    @Override
    public TerrainProvider getHeightReferenceSurface() {
      return m_profile.getHeightReferenceSurface();
    }

    /**
     * Gets a value indicating whether a profile can modify the specified initial height as part of the configuration process.
     */
    @Override
    public boolean getAllowModificationOfInitialHeight() {
      return m_profile.getAllowModificationOfInitialHeight();
    }

    /**
     * Gets a value indicating whether a profile can modify the specified final height as part of the configuration process.
     */
    @Override
    public boolean getAllowModificationOfFinalHeight() {
      return m_profile.getAllowModificationOfFinalHeight();
    }

    /**
     * Gets the target speed at the beginning of the segment.
     */
    @Override
    public ProfileSpeed getInitialSpeed() {
      return m_profile.getInitialSpeed();
    }

    /**
     * Sets the target speed at the beginning of the segment.
     */
    @Override
    public void setInitialSpeed(ProfileSpeed value) {
      m_profile.setInitialSpeed(value);
    }

    /**
     * Gets the target speed at the end of the segment.
     */
    @Override
    public ProfileSpeed getFinalSpeed() {
      return m_profile.getFinalSpeed();
    }

    /**
     * Sets the target speed at the end of the segment.
     */
    @Override
    public void setFinalSpeed(ProfileSpeed value) {
      m_profile.setFinalSpeed(value);
    }

    /**
     * Gets a value indicating whether a profile can modify the specified initial speed as part of the configuration process.
     */
    @Override
    public boolean getAllowModificationOfInitialSpeed() {
      return m_profile.getAllowModificationOfInitialSpeed();
    }

    /**
     * Gets a value indicating whether a profile can modify the specified final speed as part of the configuration process.
     */
    @Override
    public boolean getAllowModificationOfFinalSpeed() {
      return m_profile.getAllowModificationOfFinalSpeed();
    }

    /**
     * Gets the initial height rate for the profile.
     */
    @Override
    public double getInitialHeightRate() {
      return m_profile.getInitialHeightRate();
    }

    /**
     * Sets the initial height rate for the profile.
     */
    @Override
    public void setInitialHeightRate(double value) {
      m_profile.setInitialHeightRate(value);
    }

    /**
     * Gets the final height rate for the profile.
     */
    @Override
    public double getFinalHeightRate() {
      return m_profile.getFinalHeightRate();
    }

    /**
     * Sets the final height rate for the profile.
     */
    @Override
    public void setFinalHeightRate(double value) {
      m_profile.setFinalHeightRate(value);
    }

    /**
     * Gets a value indicating whether a profile can modify the initial height rate as part of the configuration process.
     */
    @Override
    public boolean getAllowModificationOfInitialHeightRate() {
      return m_profile.getAllowModificationOfInitialHeightRate();
    }

    /**
     * Gets a value indicating whether a profile can modify the final height rate as part of the configuration process.
     */
    @Override
    public boolean getAllowModificationOfFinalHeightRate() {
      return m_profile.getAllowModificationOfFinalHeightRate();
    }

    /**
     * Gets the initial height as it would be set if configured.
     */
    @Override
    public double getTargetInitialHeight() {
      return m_profile.getTargetInitialHeight();
    }

    /**
     * Gets the final height as it would be set if configured.
     */
    @Override
    public double getTargetFinalHeight() {
      return m_profile.getTargetFinalHeight();
    }

    /**
     * Gets the initial target speed.
     */
    @Override
    public ProfileSpeed getTargetInitialSpeed() {
      return m_profile.getTargetInitialSpeed();
    }

    /**
     * Gets the final target speed.
     */
    @Override
    public ProfileSpeed getTargetFinalSpeed() {
      return m_profile.getTargetFinalSpeed();
    }

    /**
     * Gets the initial target height rate.
     */
    @Override
    public double getTargetInitialHeightRate() {
      return m_profile.getTargetInitialHeightRate();
    }

    /**
     * Gets the final target height rate.
     */
    @Override
    public double getTargetFinalHeightRate() {
      return m_profile.getTargetFinalHeightRate();
    }

    /**
     * Freezes the initial conditions of the underlying profile.
     */
    @Override
    public void freezeInitialConditions() {
      // Passed straight through so the freeze applies to the state that configureProfiles edits.
      m_profile.freezeInitialConditions();
    }

    /**
     * Freezes the final conditions of the underlying profile.
     */
    @Override
    public void freezeFinalConditions() {
      m_profile.freezeFinalConditions();
    }

    /**
     * Gets a computational weight associated with computing the connection for this profile.
     */
    @Override
    public double getProfileComputationalWeight() {
      return m_profile.getProfileComputationalWeight();
    }
  }
}
