// Stand-in for the absent core library's type agi.foundation.Motion1: only the members this library calls.
package agi.foundation;

/**
 * A value together with its derivatives with respect to time.
 *
 * @param <T> The type of the value and of its derivatives.
 */
public class Motion1<T> {
    private final Object[] m_items;

    /** Initializes a motion of order 0 whose value is null. */
    public Motion1() {
        m_items = new Object[1];
    }

    /** Initializes a motion from a value and its first derivative. */
    public Motion1(T value, T firstDerivative) {
        m_items = new Object[] { value, firstDerivative };
    }

    /** Initializes a motion from a value and its first and second derivatives. */
    public Motion1(T value, T firstDerivative, T secondDerivative) {
        m_items = new Object[] { value, firstDerivative, secondDerivative };
    }

    /**
     * Initializes a motion from an array: element 0 is the value, element i the i-th derivative.
     */
    public Motion1(T[] valueAndDerivatives) {
        if (valueAndDerivatives.length == 0) {
            throw new IllegalArgumentException("A motion needs at least a value.");
        }
        m_items = valueAndDerivatives.clone();
    }

    /** Returns the value (index 0) or the derivative of the given order. */
    @SuppressWarnings("unchecked")
    public T get(int index) {
        return (T) m_items[index];
    }

    /** Returns the number of derivatives held. */
    public int getOrder() {
        return m_items.length - 1;
    }

    /** Returns the value. */
    public T getValue() {
        return get(0);
    }

    /** Returns the first derivative. */
    public T getFirstDerivative() {
        return get(1);
    }

    /** Returns the second derivative. */
    public T getSecondDerivative() {
        return get(2);
    }
}
