package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.RouteProcedure;

import javax.annotation.Nonnull;

/**
 The return type for the tangent designer procedure configuration method.
 */
public class ProcedureConfigurationResult extends DefinitionalObject
{
	/**
	 Constructor.

	 @param procedure The corresponding procedure.

	 @param surfaceEntryResult The entry surface configuration result.

	 @param surfaceExitResult The exit surface configuration result.

	 @param profileResult The profile configuration result.
	 */
	public ProcedureConfigurationResult(RouteProcedure procedure, SurfaceConfigurationResult surfaceEntryResult, SurfaceConfigurationResult surfaceExitResult, ProfileConfigurationResult profileResult)
	{
		// Creating a result requires a valid route-design license; the constructor fails without
		// one.
		ComponentLibrary.getRouteDesign().validateLicense();

		m_procedure = procedure;
		m_surfaceEntryResult = surfaceEntryResult;
		m_surfaceExitResult = surfaceExitResult;
		m_profileResult = profileResult;
	}

	/**
	 Clones another ProcedureConfigurationResult object. Don't use this unless you know what you're doing.

	 @param original The object to be cloned.

	 @param context The context.
	 */
	protected ProcedureConfigurationResult(@Nonnull ProcedureConfigurationResult original, @Nonnull CopyContext context)
	{
		super(original, context);

		m_procedure = context.updateReference(original.m_procedure);
		m_profileResult = context.updateReference(original.m_profileResult);
		m_surfaceEntryResult = context.updateReference(original.m_surfaceEntryResult);
		m_surfaceExitResult = context.updateReference(original.m_surfaceExitResult);
	}

	/**
	 {@inheritDoc}

	 @param context The context.

	 @return Returns a copy of this object.
	 */
	@Override
	public Object clone(CopyContext context)
	{
		return new ProcedureConfigurationResult(this, context);
	}

	/**
	 See base.
	 */
	@Override
	protected final boolean checkForSameDefinition(DefinitionalObject other)
	{
		ProcedureConfigurationResult obj = other instanceof ProcedureConfigurationResult ? (ProcedureConfigurationResult)other : null;

		if (obj != null)
		{
			// The result comparisons use the definition-aware check, and the final call lets
			// subclasses add more rules.
			return areSameDefinition(m_procedure, obj.m_procedure) && areSameDefinition(m_profileResult, obj.m_profileResult) && areSameDefinition(m_surfaceEntryResult, obj.m_surfaceEntryResult) && areSameDefinition(m_surfaceExitResult, obj.m_surfaceExitResult) && checkForSameDefinition(obj);
		}

		return false;
	}

	/**
	 See base.
	 */
	protected boolean checkForSameDefinition(ProcedureConfigurationResult other)
	{
		// The exact class is required, so a subclass never matches this base type.
		return other != null && (other.getClass() == ProcedureConfigurationResult.class);
	}

	/**
	 See base.
	 */
	@Override
	protected int computeCurrentDefinitionHashCode()
	{
		return HashCode.combine(new int[]{275910301, super.computeCurrentDefinitionHashCode(), getDefinitionHashCode(m_procedure), getDefinitionHashCode(m_profileResult), getDefinitionHashCode(m_surfaceEntryResult), getDefinitionHashCode(m_surfaceExitResult)});
	}

	/**
	 This routine adds the object it depends upon to the enumerator instance.

	 @param enumerator The enumerator to which to add dependencies.
	 */
	@Override
	public void enumerateDependencies(DependencyEnumerator enumerator)
	{
		super.enumerateDependencies(enumerator);
		// Only the procedure is enumerated as a dependency; the result objects are not.
		enumerator.enumerate(this.m_procedure);
	}

	/**
	 Gets the configuration result for the entry surface segment.
	 */
	public final SurfaceConfigurationResult getSurfaceEntryResult()
	{
		return m_surfaceEntryResult;
	}
	private SurfaceConfigurationResult m_surfaceEntryResult;

	/**
	 Gets the configuration result for the exit surface segment.
	 */
	public final SurfaceConfigurationResult getSurfaceExitResult()
	{
		return m_surfaceExitResult;
	}
	private SurfaceConfigurationResult m_surfaceExitResult;

	/**
	 Gets the configuration result for the profile segment.
	 */
	public final ProfileConfigurationResult getProfileResult()
	{
		return m_profileResult;
	}
	private ProfileConfigurationResult m_profileResult;

	/**
	 Gets the corresponding procedure.
	 */
	public final RouteProcedure getProcedure()
	{
		return m_procedure;
	}
	private RouteProcedure m_procedure;
}
