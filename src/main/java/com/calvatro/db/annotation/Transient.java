/*
 * Memberless marker for fields and methods, retained at runtime so reflection can detect it.
 */
package com.calvatro.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({
        ElementType.FIELD,
        ElementType.METHOD,
})
@Retention(RetentionPolicy.RUNTIME)
public @interface Transient {
}
