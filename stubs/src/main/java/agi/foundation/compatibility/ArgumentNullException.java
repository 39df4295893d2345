// Stand-in for the absent core library's type agi.foundation.compatibility.ArgumentNullException: only the members this library calls.
package agi.foundation.compatibility;

/**
 * Thrown when a null argument is passed where a value is required.
 */
public class ArgumentNullException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Initializes the exception.
     *
     * @param parameterName The name of the null parameter.
     */
    public ArgumentNullException(String parameterName) {
        super("Value cannot be null. Parameter name: " + parameterName);
    }
}
