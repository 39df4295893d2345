// Stand-in for the absent core library's type agi.foundation.compatibility.Converter: only the members this library calls.
package agi.foundation.compatibility;

/**
 * A function that converts a value of one type into another.
 *
 * @param <TInput> The type converted from.
 * @param <TOutput> The type converted to.
 */
public abstract class Converter<TInput, TOutput> extends Delegate {
    /** Initializes a converter; subclasses implement {@link #invoke(Object)}. */
    public Converter() {
    }

    /** Converts the input. */
    public abstract TOutput invoke(TInput input);
}
