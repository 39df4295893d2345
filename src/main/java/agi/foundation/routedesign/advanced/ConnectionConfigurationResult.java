package agi.foundation.routedesign.advanced;

import agi.foundation.ComponentLibrary;
import agi.foundation.infrastructure.CopyContext;
import agi.foundation.infrastructure.DefinitionalObject;
import agi.foundation.infrastructure.DependencyEnumerator;
import agi.foundation.infrastructure.HashCode;
import agi.foundation.routedesign.RouteProcedure;

import javax.annotation.Nonnull;

/**
 * Holds the results of an attempt to configure two procedures to connect, including any warnings or errors that may have occurred.
 */
public class ConnectionConfigurationResult extends DefinitionalObject
{
    /**
     * Creates a new instance of <see cref="ConnectionConfigurationResult"/>.
     * @param previousProcedure The previous procedure.
     * @param nextProcedure The next procedure.
     * @param profileResult The route profile resulting from the configuration.
     */
    public ConnectionConfigurationResult(RouteProcedure previousProcedure, RouteProcedure nextProcedure, ProfileConfigurationResult profileResult)
    {
        // The license check runs before any field is assigned, so an unlicensed caller never
        // receives a partly built result.
        ComponentLibrary.getRouteDesign().validateLicense();

        m_previousProcedure = previousProcedure;
        m_nextProcedure = nextProcedure;
        m_profileResult = profileResult;
    }

    /**
     * Initializes a new instance of the {@link ConnectionConfigurationResult} class.
     *
     * @param source The {@link ConnectionConfigurationResult} to use as the source when copying.
     * @param context The context used to copy the object.
     */
    protected ConnectionConfigurationResult(@Nonnull ConnectionConfigurationResult source, @Nonnull CopyContext context)
    {
        super(source, context);

        // Each reference goes through the copy context, which decides whether the copy shares the
        // object or gets its copy. This keeps objects that several copied items point to shared in
        // the copy.
        m_nextProcedure = ((RouteProcedure)((context.updateReference(source.m_nextProcedure))));
        m_previousProcedure = ((RouteProcedure)((context.updateReference(source.m_previousProcedure))));
        m_profileResult = ((ProfileConfigurationResult)((context.updateReference(source.m_profileResult))));
    }

    /**
     * Creates a deep copy of the {@link ConnectionConfigurationResult}.
     * @param context The context to use when copying the object.
     * This is used to preserve relationships between objects and avoid duplication.
     * @return The copy.
     */
    @Override
    public Object clone(CopyContext context)
    {
        return new ConnectionConfigurationResult(this, context);
    }

    /**
     * Checks if the other DefinitionalObject is the same as this object by comparing all the properties that identify the object to other.
     * @param other The object being compared against.
     * @return True if the objects are the same; otherwise, false.
     */
    @Override
    protected final boolean checkForSameDefinition(DefinitionalObject other)
    {
        // Any other type gives null here, so the method returns false instead of throwing.
        ConnectionConfigurationResult otherAsConnectionConfigurationResult = ((Object)other instanceof ConnectionConfigurationResult) ? (ConnectionConfigurationResult)other : null;

        // The last call goes to the typed overload, which a subclass overrides to compare its own
        // fields.
        return otherAsConnectionConfigurationResult != null && areSameDefinition(m_nextProcedure, otherAsConnectionConfigurationResult.m_nextProcedure) &&
               areSameDefinition(m_previousProcedure, otherAsConnectionConfigurationResult.m_previousProcedure) &&
               areSameDefinition(m_profileResult, otherAsConnectionConfigurationResult.m_profileResult) && checkForSameDefinition(otherAsConnectionConfigurationResult);
    }

    /**
     * Determines if the current derived object has the same definition as another {@link ConnectionConfigurationResult}.
     * @param other The {@link ConnectionConfigurationResult} to compare to this instance.
     * @return True if other is the same as this instance; otherwise, false.
     */
    protected boolean checkForSameDefinition(ConnectionConfigurationResult other)
    {
        // This compares the exact class, so a subclass that does not override this overload never
        // matches a base instance.
        return (other != null && other.getClass() == ConnectionConfigurationResult.class);
    }

    /**
     * Computes the definition hash code of this instance.
     * @return The computed definition hash code of this instance to define
     * the properties that define the object which could also be used
     * as a hash code for this instance.
     */
    @Override
    protected int computeCurrentDefinitionHashCode()
    {
        int definitionHashCode = super.computeCurrentDefinitionHashCode();

        // This combines the same three fields that checkForSameDefinition compares, so equal
        // definitions give equal hash codes.
        return HashCode.combine(1678728236, definitionHashCode, DefinitionalObject.getDefinitionHashCode(m_nextProcedure), DefinitionalObject.getDefinitionHashCode(m_previousProcedure), DefinitionalObject.getDefinitionHashCode(m_profileResult));
    }

    /**
     * Enumerates the dependencies of the {@link DefinitionalObject} instance
     * to the {@link DependencyEnumerator}.
     * @param dependencyEnumerator The {@link DependencyEnumerator} in use.
     */
    @Override
    public void enumerateDependencies(DependencyEnumerator dependencyEnumerator)
    {
        super.enumerateDependencies(dependencyEnumerator);

        // Only the two procedures are reported as dependencies. The profile result is compared and
        // hashed but not enumerated.
        dependencyEnumerator.enumerate(m_nextProcedure);
        dependencyEnumerator.enumerate(m_previousProcedure);
    }

    /**
     * Gets the route profile resulting from the configuration.
     */
    public final ProfileConfigurationResult getProfileResult()
    {
        return m_profileResult;
    }

    private ProfileConfigurationResult m_profileResult;

    /**
     * Gets the previous procedure.
     */
    public final RouteProcedure getPreviousProcedure()
    {
        return m_previousProcedure;
    }

    private RouteProcedure m_previousProcedure;

    /**
     * Gets the next procedure.
     */
    public final RouteProcedure getNextProcedure()
    {
        return m_nextProcedure;
    }

    private RouteProcedure m_nextProcedure;
}
