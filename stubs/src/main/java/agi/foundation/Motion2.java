// Stand-in for the absent core library's type agi.foundation.Motion2: only the members this library calls.
package agi.foundation;

/**
 * A value together with its derivatives, where the derivatives have another type than the value.
 *
 * @param <TValue> The type of the value.
 * @param <TDerivative> The type of the derivatives.
 */
public class Motion2<TValue, TDerivative> {
    private final TValue m_value;
    private final TDerivative[] m_derivatives;

    /** Initializes a motion without derivatives. */
    public Motion2(TValue value) {
        m_value = value;
        m_derivatives = null;
    }

    /** Initializes a motion; element i of the array is the (i+1)-th derivative. */
    public Motion2(TValue value, TDerivative[] derivatives) {
        m_value = value;
        m_derivatives = derivatives.clone();
    }

    /** Returns the value. */
    public TValue getValue() {
        return m_value;
    }

    /** Returns the first derivative. */
    public TDerivative getFirstDerivative() {
        return derivative(0);
    }

    /** Returns the second derivative. */
    public TDerivative getSecondDerivative() {
        return derivative(1);
    }

    private TDerivative derivative(int index) {
        if (m_derivatives == null || index >= m_derivatives.length) {
            throw new IndexOutOfBoundsException("The motion holds " + (m_derivatives == null ? 0 : m_derivatives.length)
                    + " derivative(s); derivative " + (index + 1) + " was requested.");
        }
        return m_derivatives[index];
    }
}
