// Stand-in for the absent core library's type agi.foundation.UnsupportedCaseException: only the members this library calls.
package agi.foundation;

/**
 * Thrown when a switch meets a case it does not handle.
 */
public class UnsupportedCaseException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /** Initializes the exception with a standard message. */
    public UnsupportedCaseException() {
        super("An unsupported case was encountered.");
    }
}
