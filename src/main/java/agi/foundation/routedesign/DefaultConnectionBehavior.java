package agi.foundation.routedesign;

import agi.foundation.ComponentLibrary;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.geometry.shapes.Ellipsoid;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;

import javax.annotation.Nonnull;

/**
 * A route connection behavior that the route-design system uses to connect waypoints using default options.
 */
public class DefaultConnectionBehavior extends DefinitionalObject {
    private TerrainProvider m_terrainSurface;
    private Ellipsoid m_surfaceShape;
    private double m_minimumHeightAboveTerrain;
    private double m_terrainSamplingDistance;

    /**
     * Instantiates a new instance of the {@link DefaultConnectionBehavior} class
     */
    public DefaultConnectionBehavior() {
        // The license check runs before any state is set up, so an unlicensed caller fails before
        // touching the central-body context.
        ComponentLibrary.getRouteDesign().validateLicense();

        EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
        // This shape is later replaced because setTerrainSurface copies the provider's own shape
        // whenever the provider is non-null. Setting the shape after the terrain surface would
        // keep it instead.
        setSurfaceShape(earth.getShape());
        setTerrainSamplingDistance(10.0);
        TerrainProvider meanSeaLevel = earth.getMeanSeaLevel();
        // Falls back to a terrain provider built on the bare Earth ellipsoid in the Earth fixed
        // frame when no mean sea level provider is available, so the terrain surface starts out
        // non-null.
        setTerrainSurface(meanSeaLevel != null ? meanSeaLevel : new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame()));
        setMinimumHeightAboveTerrain(0.0);
        double gravity = 9.80665;
        // The same gravity value in meters per second squared is reused for four of the six
        // dynamics arguments.
        setDynamics(new ProfileDynamics(20.0, gravity, 20.0, gravity, gravity, gravity));
        setSpeed(new ProfileSpeed(30.0, SpeedReference.SURFACE));
        setKindOfSurfaceConnection(KindOfSurfaceConnection.RHUMB_LINE);
        // This overrides the field initializer: a new instance uses STANDARD_CONNECTION, although
        // DefaultProfileBehavior.getDefault returns FOLLOW_TERRAIN.
        setKindOfProfile(DefaultProfileBehavior.STANDARD_CONNECTION);
        setUseDirectTransition(true);
    }

    /**
     * Initializes a new instance of the {@link DefaultConnectionBehavior} class as a copy of the specified {@link DefaultConnectionBehavior}.
     * @param copySource The {@link DefaultConnectionBehavior} from which to copy.
     * @param context The {@link CopyContext} used to manage copy operations.
     */
    protected DefaultConnectionBehavior(@Nonnull DefaultConnectionBehavior copySource, @Nonnull CopyContext context) {
        super(copySource, context);

        // Reference-typed members go through the copy context so shared or deep copies follow the
        // context's rules. Value-typed members and enum constants are copied directly.
        m_terrainSurface = context.updateReference(copySource.m_terrainSurface);
        m_dynamics = context.updateReference(copySource.m_dynamics);
        m_kindOfProfile = copySource.m_kindOfProfile;
        m_kindOfSurfaceConnection = copySource.m_kindOfSurfaceConnection;
        m_minimumHeightAboveTerrain = copySource.m_minimumHeightAboveTerrain;
        m_speed = context.updateReference(copySource.m_speed);
        m_surfaceShape = context.updateReference(copySource.m_surfaceShape);
        m_terrainSamplingDistance = copySource.m_terrainSamplingDistance;
        m_useDirectTransition = copySource.m_useDirectTransition;
    }

    /**
     * Returns a copy of this {@link DefaultConnectionBehavior}
     * @param context A {@link CopyContext} used to manage copy operations.
     * @return Returns a copy of this {@link DefaultConnectionBehavior}
     */
    public Object clone(CopyContext context) {
        return new DefaultConnectionBehavior(this, context);
    }

    /**
     * Determines whether the definition of this object is the same as the definition of another object.
     * @param obj The other object.
     * @see DefinitionalObject#computeDefinitionHashCode()
     * @return true if the definition of this object is the same as the definition of {@code obj}; otherwise, false
     */
    protected final boolean checkForSameDefinition(DefinitionalObject obj) {
        // Any other type, including null, yields false through the null check below.
        DefaultConnectionBehavior other = obj instanceof DefaultConnectionBehavior ? (DefaultConnectionBehavior) obj : null;

        // Every member listed here must also appear in computeCurrentDefinitionHashCode. Otherwise
        // equal definitions could hash differently. The final call lets a subclass add its own
        // comparison.
        return other != null &&
               areSameDefinition(m_terrainSurface, other.m_terrainSurface) &&
               areSameDefinition(m_dynamics, other.m_dynamics) &&
               areSameDefinition(m_speed, other.m_speed) &&
               areSameDefinition(m_surfaceShape, other.m_surfaceShape) &&
               areSameDefinition(m_kindOfProfile, other.m_kindOfProfile) &&
               areSameDefinition(m_kindOfSurfaceConnection, other.m_kindOfSurfaceConnection) &&
               areSameDefinition(m_minimumHeightAboveTerrain, other.m_minimumHeightAboveTerrain) &&
               areSameDefinition(m_terrainSamplingDistance, other.m_terrainSamplingDistance) &&
               areSameDefinition(m_useDirectTransition, other.m_useDirectTransition) &&
               checkForSameDefinition(other);
    }

    /**
     * Determines whether the specified object has the same definition as the current object.
     * @param other The other object.
     * @return true if the specified object has the same definition as the current object; otherwise, false
     * @see #checkForSameDefinition(DefinitionalObject)
     * @see DefinitionalObject#computeDefinitionHashCode()
     */
    protected boolean checkForSameDefinition(DefaultConnectionBehavior other) { return other != null && other.getClass() == DefaultConnectionBehavior.class; }

    /**
     * Computes a hash code based on the definition of this object.
     * @return A hash code based on the definition of this object.
     * @see #computeCurrentDefinitionHashCode()
     */
    @Override
    protected int computeCurrentDefinitionHashCode() {
        // The leading constant seeds the combined hash with a value specific to this type. Members
        // are combined in a fixed order, so reordering them changes every hash.
        return HashCode.combine(705943698,
                                super.computeCurrentDefinitionHashCode(),
                                DefinitionalObject.getDefinitionHashCode(m_terrainSurface),
                                DefinitionalObject.getDefinitionHashCode(m_dynamics),
                                DefinitionalObject.getDefinitionHashCode(m_speed),
                                DefinitionalObject.getDefinitionHashCode(m_surfaceShape),
                                DefinitionalObject.getDefinitionHashCode(m_kindOfProfile),
                                DefinitionalObject.getDefinitionHashCode(m_kindOfSurfaceConnection),
                                getDefinitionHashCode(m_minimumHeightAboveTerrain),
                                getDefinitionHashCode(m_terrainSamplingDistance),
                                getDefinitionHashCode(m_useDirectTransition)
                );
    }

    /**
     * Gets or sets the ellipsoid shape for the surface.
     * @return The ellipsoid shape for the surface
     */
    public final Ellipsoid getSurfaceShape() { return m_surfaceShape; }

    /**
     * Assigning a different terrain surface later overwrites this value with that provider's
     * shape.
     */
    public final void setSurfaceShape(Ellipsoid value) { throwIfFrozen(); m_surfaceShape = value; }

    /**
     * Gets or sets the terrain surface.
     * @return The terrain surface
     */
    public final TerrainProvider getTerrainSurface() { return m_terrainSurface; }

    /**
     * The setter keeps the surface shape in step with the terrain provider. Clearing the provider
     * with null leaves the current surface shape unchanged.
     */
    public final void setTerrainSurface(TerrainProvider value) {
        throwIfFrozen();
        m_terrainSurface = value;

        // Sets the surface shape to the terrain provider's ellipsoid shape if not null.
        if (m_terrainSurface != null) {
            setSurfaceShape(m_terrainSurface.getShape());
        }
    }

    /**
     * Gets or sets the minimum vertical distance in meters by which all points on the resulting profile must lie above the terrain.
     * @return The minimum vertical distance in meters by which all points on the resulting profile must lie above the terrain
     */
    public final double getMinimumHeightAboveTerrain() { return m_minimumHeightAboveTerrain; }

    /**
     * The value is not range-checked. In createConnection it is used as both the starting and
     * ending height of the standard profile, and as the clearance for the other profiles.
     */
    public final void setMinimumHeightAboveTerrain(double value) { throwIfFrozen(); m_minimumHeightAboveTerrain = value; }

    /**
     * Gets or sets the maximum distance in meters between terrain samples along the profile.
     * @return The maximum distance in meters between terrain samples along the profile
     */
    public final double getTerrainSamplingDistance() { return m_terrainSamplingDistance; }

    /**
     * The value is not validated here. Only the AVOID_TERRAIN profile uses it.
     */
    public final void setTerrainSamplingDistance(double value) { throwIfFrozen(); m_terrainSamplingDistance = value; }

    /**
     * Gets or sets the default profile behavior to use when creating connections.
     * @return The default profile behavior to use when creating connections
     */
    @Nonnull
    public final DefaultProfileBehavior getKindOfProfile() { return m_kindOfProfile; }

    public final void setKindOfProfile(@Nonnull DefaultProfileBehavior value) { throwIfFrozen(); m_kindOfProfile = value; }

    /**
     * This initializer runs before either constructor body, and both constructors then assign the
     * field, so its value is never observed.
     */
    @Nonnull
    private DefaultProfileBehavior m_kindOfProfile = DefaultProfileBehavior.getDefault();

    /**
     * Gets or sets the profile speed for connections.
     * @return The profile speed for connections
     */
    public final ProfileSpeed getSpeed() { return m_speed; }

    public final void setSpeed(ProfileSpeed value) { throwIfFrozen(); m_speed = value; }
    private ProfileSpeed m_speed;

    /**
     * Gets or sets the profile dynamics for connections.
     * @return The profile dynamics for connections
     */
    public final ProfileDynamics getDynamics() { return m_dynamics; }

    public final void setDynamics(ProfileDynamics value) { throwIfFrozen(); m_dynamics = value; }
    private ProfileDynamics m_dynamics;

    /**
     * Gets or sets the default surface connection for connections between procedures (defaults to KindOfSurfaceConnection.RhumbLine).
     * @return The default surface connection for connections between procedures (defaults to KindOfSurfaceConnection.RhumbLine)
     */
    @Nonnull
    public final KindOfSurfaceConnection getKindOfSurfaceConnection() { return m_kindOfSurfaceConnection; }

    public final void setKindOfSurfaceConnection(@Nonnull KindOfSurfaceConnection value) { throwIfFrozen(); m_kindOfSurfaceConnection = value; }
    @Nonnull
    private KindOfSurfaceConnection m_kindOfSurfaceConnection = KindOfSurfaceConnection.getDefault();

    /**
     * Gets or sets a value indicating whether to use a standard transition profile when two vertical profiles are directly adjacent to one another.
     * @return true to use a standard transition profile when two vertical profiles are directly adjacent to one another; otherwise, false (use a constant altitude profile connection instead).
     */
    public final boolean getUseDirectTransition() { return m_useDirectTransition; }

    public final void setUseDirectTransition(boolean value) { throwIfFrozen(); m_useDirectTransition = value; }
    private boolean m_useDirectTransition;

    /**
     * Creates a route connection that connects two route procedures using the options specified on this object.
     * @param startProcedure The starting route procedure to connect.
     * @param endProcedure The ending route procedure to connect.
     * @return A route connection that the route-design system uses to transition between procedures.
     */
    public final RouteConnection createConnection(RouteProcedure startProcedure, RouteProcedure endProcedure) {
        // The checks run before any profile is built, so an invalid speed or dynamics setting
        // fails without changing this object.
        PropertyInvalidException.validateNonNull(getSpeed(), "Speed");

        // Zero is rejected as well as negative values, so the target speed must be strictly
        // positive.
        if (getSpeed().getTargetSpeed() <= 0) {
            throw new PropertyInvalidException("Speed", PropertyInvalidException.PropertyCannotBeNegative);
        }

        PropertyInvalidException.validateNonNull(getDynamics(), "Dynamics");

        // A null terrain surface is repaired here by calling the setter, which modifies this
        // object. It throws if the object is frozen. The repair also replaces the surface shape
        // with the new provider's shape.
        if (getTerrainSurface() == null) {
            EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
            TerrainProvider meanSeaLevel = earth.getMeanSeaLevel();
            setTerrainSurface(meanSeaLevel != null ? meanSeaLevel : new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame()));
        }

        // Reached when the terrain surface was set explicitly but the shape was cleared
        // afterwards. The provider's shape is used in that case.
        if (getSurfaceShape() == null) {
            setSurfaceShape(getTerrainSurface().getShape());
        }

        RouteProfile newProfile;
        switch (getKindOfProfile()) {
            case FOLLOW_TERRAIN:
                // The minimum clearance is passed as the height above the configured terrain
                // surface. Only the thrust acceleration and thrust deceleration are taken from the
                // dynamics.
                newProfile = new ConstantHeightProfile(getSpeed().getTargetSpeed(), getDynamics().getThrustAcceleration(), getDynamics().getThrustDeceleration(), getMinimumHeightAboveTerrain(), getTerrainSurface());
                break;
            case AVOID_TERRAIN:
                // The same minimum clearance fills three height arguments. The target speed is
                // passed as a plain number rather than as the ProfileSpeed object.
                newProfile = new TerrainAvoidanceProfile(getTerrainSurface(), getMinimumHeightAboveTerrain(), getTerrainSamplingDistance(), getMinimumHeightAboveTerrain(), getMinimumHeightAboveTerrain(), getDynamics(), getSpeed().getTargetSpeed());
                break;
            case STANDARD_CONNECTION:
                // Both end heights start at the minimum clearance with zero vertical rate.
                // Allowing modification of the initial and final heights lets the profile adjust
                // them to match the neighboring procedures.
                StandardTransitionProfile newStandardProfile = new StandardTransitionProfile();
                newStandardProfile.setDynamics(getDynamics());
                newStandardProfile.setInitialHeight(getMinimumHeightAboveTerrain());
                newStandardProfile.setFinalHeight(getMinimumHeightAboveTerrain());
                newStandardProfile.setFinalHeightRate(0.0);
                newStandardProfile.setInitialHeightRate(0.0);
                newStandardProfile.setHeightReferenceSurface(getTerrainSurface());
                newStandardProfile.setCruiseSpeed(getSpeed());
                newStandardProfile.setAllowModificationOfInitialHeight(true);
                newStandardProfile.setAllowModificationOfFinalHeight(true);
                newStandardProfile.setUseDirectTransition(getUseDirectTransition());
                newProfile = newStandardProfile;
                break;
            default:
                // Reached only if a new DefaultProfileBehavior constant is added without a
                // matching case here.
                throw new UnsupportedCaseException();
        }

        // The horizontal path uses the surface shape, which is normally the terrain provider's
        // ellipsoid, together with the selected kind of surface connection.
        return new ProfileRouteConnection(getSurfaceShape(), newProfile, getKindOfSurfaceConnection());
    }
}
