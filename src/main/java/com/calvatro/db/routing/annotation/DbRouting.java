package com.calvatro.db.routing.annotation;

import com.calvatro.db.routing.DbRoutingPropagation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 切换数据源
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.ANNOTATION_TYPE})
public @interface DbRouting {

    /**
     * 数据源标记
     */
    String value();

    /**
     * 传播行为, 当已经设置目标数据源时, 是否继续用本数据源
     */
    DbRoutingPropagation propagation() default DbRoutingPropagation.PROPAGATION_REQUIRED;

}
