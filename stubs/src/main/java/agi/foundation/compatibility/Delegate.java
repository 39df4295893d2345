// Stand-in for the absent core library's type agi.foundation.compatibility.Delegate: only the members this library calls.
package agi.foundation.compatibility;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Base of the function-object types. A delegate may name the method it stands for (a target
 * object or class, a method name and parameter types); such delegates are equal when they name
 * the same method of the same target. A delegate that names nothing is equal only to itself.
 */
public abstract class Delegate {
    private final Object m_target;
    private final String m_methodName;
    private final Class<?>[] m_parameterTypes;

    /** Initializes a delegate that names no method. */
    protected Delegate() {
        m_target = null;
        m_methodName = null;
        m_parameterTypes = null;
    }

    /** Initializes a delegate for a static method of a class. */
    protected Delegate(@Nonnull Class<?> type, @Nonnull String methodName, Class<?>... parameterTypes) {
        m_target = type;
        m_methodName = methodName;
        m_parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
    }

    /** Initializes a delegate for an instance method of an object. */
    protected Delegate(@Nonnull Object target, @Nonnull String methodName, Class<?>... parameterTypes) {
        m_target = target;
        m_methodName = methodName;
        m_parameterTypes = parameterTypes == null ? new Class<?>[0] : parameterTypes.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Delegate)) {
            return false;
        }
        Delegate other = (Delegate) obj;
        if (m_methodName == null || other.m_methodName == null) {
            return false;
        }
        return m_target == other.m_target
                && m_methodName.equals(other.m_methodName)
                && Arrays.equals(m_parameterTypes, other.m_parameterTypes);
    }

    @Override
    public int hashCode() {
        if (m_methodName == null) {
            return System.identityHashCode(this);
        }
        return Objects.hash(System.identityHashCode(m_target), m_methodName);
    }
}
