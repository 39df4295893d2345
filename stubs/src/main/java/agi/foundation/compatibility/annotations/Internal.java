// Stand-in for the absent core library's type agi.foundation.compatibility.annotations.Internal: only the members this library calls.
package agi.foundation.compatibility.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a type or member that supports the library's own components and is not meant to be used directly.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface Internal {
}
