/*
 * Marks a type or method for the "write" data source key through the DbRouting meta-annotation,
 * which merged lookups return with value "write".
 */
package com.calvatro.db.routing.annotation;

import com.calvatro.db.routing.DbRoutingPropagation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;

/**
 * 注入写数据库
 */
@DbRouting("write")
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface DbWrite {

    // Passes this setting through to DbRouting's propagation.
    @AliasFor(attribute = "propagation", annotation = DbRouting.class)
    DbRoutingPropagation propagation() default DbRoutingPropagation.PROPAGATION_REQUIRED;

}
