package agi.foundation.routedesign.advanced;

import agi.foundation.Localization;
import agi.foundation.PropertyInvalidException;
import agi.foundation.UnsupportedCaseException;
import agi.foundation.celestial.CentralBodiesFacet;
import agi.foundation.celestial.EarthCentralBody;
import agi.foundation.compatibility.ArgumentNullException;
import agi.foundation.compatibility.annotations.Internal;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.ConstantHeightProfile;
import agi.foundation.routedesign.RouteHeightReference;
import agi.foundation.routedesign.RouteProcedure;
import agi.foundation.routedesign.RouteProfile;
import agi.foundation.terrain.EllipsoidTerrainProvider;
import agi.foundation.terrain.TerrainProvider;

import javax.annotation.Nonnull;

/**
 * Implements the profile and path calculation for simple route procedures (for example, fly-to, cruise-to, climb-to, and descend-to route procedures).
 */
public abstract class SimpleRouteProcedure
	extends RouteProcedure
{
	/**
	 * Initializes a new instance of the SimpleRouteProcedure class.
	 */
	protected SimpleRouteProcedure()
	{
	}

	/**
	 * Initializes a new instance of the SimpleRouteProcedure class.
	 * 
	 * @param profile The profile that defines the shape of the procedure.
	 */
	protected SimpleRouteProcedure(RouteProfile profile)
	{
		// The reference terrain is not set here, so getProfileReferenceTerrain stays null for this
		// constructor.
		m_profile = profile;
	}

	/**
	 * Initializes a new instance of the SimpleRouteProcedure class.
	 * 
	 * @param speed The speed of the route procedure.
	 * @param height The height of the route procedure.
	 * @param referenceSurface The surface to which the height is referenced.
	 */
	protected SimpleRouteProcedure(double speed, double height, @Nonnull RouteHeightReference referenceSurface)
	{
		// Each branch builds a constant height profile and records its reference terrain.
		switch (referenceSurface)
		{
			case MEAN_SEA_LEVEL:
			// Throws IllegalStateException if the Earth in the current context has no mean sea
			// level.
			this.setProfileFromHeightAboveMeanSeaLevel(speed, height);
			break;

			case SURFACE_SHAPE:
			this.setProfileFromHeightAboveSurface(speed, height);
			break;

			default:
			// A value without a branch here is rejected instead of leaving the profile unset.
			throw new UnsupportedCaseException();
		}

		assert this.getProfileReferenceTerrain() != null : "ProfileReferenceTerrain != null";
	}

	/**
	 * Initializes a new instance of the SimpleRouteProcedure class.
	 * 
	 * @param speed The speed of the route procedure.
	 * @param height The height of the route procedure.
	 * @param referenceSurface The surface to which the height is referenced.
	 */
	protected SimpleRouteProcedure(double speed, double height, @Nonnull TerrainProvider referenceSurface)
	{
		// Throws ArgumentNullException when referenceSurface is null.
		this.setProfileFromHeightAboveTerrain(speed, height, referenceSurface);
	}

	/**
	 * Initializes a new instance of the SimpleRouteProcedure class.
	 * 
	 * @param source The object from which to copy.
	 * @param context The object keeping track of the pending copy operations.
	 */
	protected SimpleRouteProcedure(@Nonnull SimpleRouteProcedure source, @Nonnull CopyContext context)
	{
		super(source, context);

		// Maps the shared profile through the copy context, so profiles copied in one operation
		// stay shared. The reference terrain is mapped the same way.
		m_profile = context.updateReference(source.m_profile);
		backingField$ProfileReferenceTerrain = context.updateReference(source.backingField$ProfileReferenceTerrain);
	}

	/**
	 * Checks for same definition.
	 * 
	 * @param other
	 *     Another object to compare to.
	 * 
	 * @return
	 *     Result of check for same definition; <see langword = "false" /> only if the base object is not the correct type, otherwise the check is delegated to the inheriting class
	 *     for further checks to determine if they are same definition. 
	 */
	@Override
	protected final boolean checkForSameDefinition(RouteProcedure other)
	{
		SimpleRouteProcedure otherProcedure = other instanceof SimpleRouteProcedure ? (SimpleRouteProcedure)other : null;
		// The profile is compared here, so subclasses only need to compare their own fields.
		return otherProcedure != null && areSameDefinition(m_profile, otherProcedure.m_profile) && this.checkForSameDefinition(otherProcedure);
	}

	/**
	 * Determines whether this instance and another specified RouteProcedure instance are equal in their datum definition.
	 * 
	 * @param other
	 *     Another object to compare to.
	 * 
	 * @return
	 *     <see langword = "true" /> if other is the same instance or equal in their datum definition; otherwise, <see langword = "false" />.
	 */
	protected abstract boolean checkForSameDefinition(SimpleRouteProcedure other);

	/**
	 * Computes the current definition hash code using HashCode.Combine(int[]), for implementations of GetDefinitionHashCode().
	 * 
	 * @return
	 *     The current definition hash code, for implementations of GetDefinitionHashCode().
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		// The profile's hash is included so it agrees with the profile comparison in
		// checkForSameDefinition.
		return HashCode.combine(1062888516, super.computeCurrentDefinitionHashCode(), DefinitionalObject.getDefinitionHashCode(m_profile));
	}

	/**
	 * Gets the profile that defines the shape of the route procedure.
	 */
	public final RouteProfile getProfile()
	{
		return m_profile;
	}

	/**
	 * Sets the profile that defines the shape of the route procedure.
	 */
	public final void setProfile(RouteProfile value)
	{
		// Throws once the object is frozen. Unlike the setProfileFrom methods, this does not
		// update the reference terrain.
		throwIfFrozen();
		
		m_profile = value;
	}

	/**
	 * Sets a specified profile, defining the shape of the route procedure.
	 * The profile, specified by a given speed and height, is referenced to the EarthCentralBody mean sea level if available, otherwise it is referenced to the central body's shape.
	 * 
	 * @param speed The speed of the route procedure.
	 * @param height The height of the route procedure.
	 */
	public final void setProfileFromHeight(double speed, double height)
	{
		EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
		TerrainProvider meanSeaLevel = earth.getMeanSeaLevel();
		// Falls back to the Earth's ellipsoid in its fixed frame when there is no mean sea level,
		// so this never throws for a missing mean sea level.
		TerrainProvider reference = meanSeaLevel != null ? meanSeaLevel : new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
		this.setProfileFromHeightAboveTerrain(speed, height, reference);
	}

	/**
	 * Sets a specified profile, defining the shape of the route procedure.
	 * The profile, specified by a given speed and height, is referenced to the central body's shape.
	 * 
	 * @param speed The speed of the route procedure.
	 * @param height The height of the route procedure.
	 */
	public final void setProfileFromHeightAboveSurface(double speed, double height)
	{
		EarthCentralBody earth = CentralBodiesFacet.getFromContext().getEarth();
		EllipsoidTerrainProvider provider = new EllipsoidTerrainProvider(earth.getShape(), earth.getFixedFrame());
		this.setProfileFromHeightAboveTerrain(speed, height, provider);
	}

	/**
	 * Sets a specified profile, defining the shape of the route procedure.
	 * The profile, specified by a given speed and height, is referenced to the EarthCentralBody mean sea level.
	 * 
	 * @param speed The speed of the route procedure.
	 * @param height The height of the route procedure.
	 */
	public final void setProfileFromHeightAboveMeanSeaLevel(double speed, double height)
	{
		TerrainProvider meanSeaLevel = CentralBodiesFacet.getFromContext().getEarth().getMeanSeaLevel();

		if (meanSeaLevel == null)
		{
			throw new IllegalStateException(Localization.getMeanSeaLevelNotAvailable());
		}

		this.setProfileFromHeightAboveTerrain(speed, height, meanSeaLevel);
	}

	/**
	 * Sets a specified profile, defining the shape of the route procedure.
	 * The profile, specified by a given speed and height, is referenced to a specified terrain.
	 * 
	 * @param speed The speed of the route procedure.
	 * @param height The height of the route procedure.
	 * @param referenceTerrain The terrain properties to which the height is referenced.
	 */
	public final void setProfileFromHeightAboveTerrain(double speed, double height, @Nonnull TerrainProvider referenceTerrain)
	{
		if (referenceTerrain == null)
		{
			throw new ArgumentNullException("terrain");
		}

		// The two zeros are passed as constants in positions 2 and 3. Only the speed, the
		// height and the terrain vary.
		m_profile = new ConstantHeightProfile(speed, 0.0, 0.0, height, referenceTerrain);
		// Set after the profile so that both describe the same terrain when connecting procedures.
		this.setProfileReferenceTerrain(referenceTerrain);
	}

	/**
	 * The profile terrain reference, used for default reference terrain when connecting two SimpleRouteProcedures.
	 * The terrain reference is set when using SetProfileFromHeightX methods or the constructor SimpleRouteProcedure(double, double, TerrainProvider).
	 */
	@Deprecated
	@Internal
	public final TerrainProvider getProfileReferenceTerrain()
	{
		return backingField$ProfileReferenceTerrain;
	}

	private final void setProfileReferenceTerrain(TerrainProvider value)
	{
		backingField$ProfileReferenceTerrain = value;
	}

	/**
	 * Creates a ConfigurableProfile using the profile defined by the SimpleRouteProcedure and along a specified surface path.
	 * 
	 * @param surfacePath
	 *     The surface path along which the profile is defined.
	 * 
	 * @return
	 *     A profile along the specified surface path.
	 */
	@Override
	public ConfigurableProfile createConfigurableProfile(SurfaceSegment surfacePath)
	{
		// Fails with a property error, rather than a NullPointerException, when no profile has
		// been set.
		PropertyInvalidException.validateNonNull(this.getProfile(), "Profile");
		return this.getProfile().createConfigurableProfile(surfacePath);
	}

	private TerrainProvider backingField$ProfileReferenceTerrain;
	private RouteProfile m_profile;
}
