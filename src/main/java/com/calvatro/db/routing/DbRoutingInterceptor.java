/*
 * Wraps each intercepted call so that a data source key is chosen before it runs and the outer
 * call's key is set again after it. The key comes first from a DbRouting annotation, found
 * directly or through one such as DbRead, on the invoked method, the target class's method or the
 * class. Failing that, it comes from the first method-name pattern that matches, then from the
 * first class-plus-method-name pattern that matches. When a key is already set and the applying
 * propagation is PROPAGATION_REQUIRED, the call proceeds with the key left as it is.
 */
package com.calvatro.db.routing;

import com.calvatro.db.routing.annotation.DbRouting;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.ClassUtils;
import org.springframework.util.PathMatcher;

/**
 * 动态数据源aop拦截器
 *
 */
public class DbRoutingInterceptor implements MethodInterceptor {

    private Logger logger = LoggerFactory.getLogger(DbRoutingInterceptor.class);

    /**
     * 方法匹配的DbRouting
     */
    private Map<String, String> methodDataSourceMapping = Collections.EMPTY_MAP;

    /**
     * 包匹配的DbRouting
     */
    private Map<String, String> packageDataSourceMapping = Collections.EMPTY_MAP;

    /**
     * With AntPathMatcher's default "/" separator, a dotted name is one segment, so
     * "com.app.service.*" matches "com.app.service.UserService.save".
     */
    private PathMatcher pathMatcher = new AntPathMatcher();

    /**
     * Used only when no DbRouting annotation is found; an annotation's own propagation always
     * takes precedence.
     */
    private DbRoutingPropagation dbRoutingPropagation = DbRoutingPropagation.PROPAGATION_REQUIRED;


    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {
        // 首先判断注解
        DbRouting routing = (DbRouting) getAnnotation(mi, DbRouting.class);
        // 判断当前数据源是否有切换
        if (DbRoutingHelper.hasDsKeySet()) {
            // Any propagation other than PROPAGATION_REQUIRED falls through, so the inner call
            // sets its own key over the outer one.
            if (routing != null) {
                // 方法上有注解, 就使用注解的propagation策略
                if (routing.propagation() == DbRoutingPropagation.PROPAGATION_REQUIRED) {
                    logger.debug("DataSource key has already set, skip this time on propagation is required by annotation config");
                    // Returning here keeps the outer key in effect, and this call neither clears
                    // nor restores it.
                    return mi.proceed();
                }
            } else {
                // 全局的策略
                if (dbRoutingPropagation == DbRoutingPropagation.PROPAGATION_REQUIRED) {
                    logger.debug("DataSource key has already set, skip this time on propagation is required by global config");
                    return mi.proceed();
                }
            }
        }
        // The outer call's key, given back to it when this call ends
        Object lastDsKey = DbRoutingHelper.getDsKey();
        //方法名称
        String methodName = mi.getMethod().getName();
        boolean matched = false;
        // 方法注解
        if (routing != null) {
            logger.debug("Set DataSource key by method annotation matcher: " + methodName);
            // An annotation value wins over both pattern mappings, which are then not consulted.
            DbRoutingHelper.setDataSourceKey(routing.value());
            matched = true;
        }
        // 1. 首先按表达式匹配方法名
        if (!matched && !methodDataSourceMapping.isEmpty()) {
            // 方法匹配名称
            for (String pattern : methodDataSourceMapping.keySet()) {
                // The first matching pattern in the map's iteration order wins, so with
                // overlapping patterns such as "get*" and "*" the map's ordering decides the key.
                if (pathMatcher.match(pattern, methodName)) {
                    logger.debug("Set DataSource key by method name matcher: " + pattern);
                    DbRoutingHelper.setDataSourceKey(methodDataSourceMapping.get(pattern));
                    matched = true;
                    break;
                }
            }
        }
        // 2. 根据表达式进行包名匹配, 使用classname进行匹配
        if (!matched && !packageDataSourceMapping.isEmpty()) {
            //每个方法的 className + 方法名称
            String name = mi.getThis().getClass().getName() + "." + methodName;
            // Example: target class com.app.UserService and method save give
            // "com.app.UserService.save".
            for (String pattern : packageDataSourceMapping.keySet()) {
                if (pathMatcher.match(pattern, name)) {
                    logger.debug("Set DataSource key by package matcher: " + pattern);
                    DbRoutingHelper.setDataSourceKey(packageDataSourceMapping.get(pattern));
                    matched = true;
                    break;
                }
            }
        }
        // Reached even when nothing matched; whether the call returns or throws, the key is
        // cleared and the outer call's key, if any, is set again.
        try {
            return mi.proceed();
        } finally {
            // 确保finally中清除数据源标记
            DbRoutingHelper.clear();
            // With no outer key, the key stays cleared after the call.
            if (lastDsKey != null) {
                DbRoutingHelper.setDataSourceKey(lastDsKey);
            }
        }

    }

    /**
     * Checks, in order, the invoked method, then the same method on the target's runtime class, so
     * an annotation on an implementation is found when the call comes through an interface, then
     * the class itself. Merged lookup resolves meta-annotations, so DbRead is returned as a
     * DbRouting with value "read".
     */
    private Annotation getAnnotation(MethodInvocation mi, Class<? extends Annotation> clazz) {
        Method method = mi.getMethod();
        // 方法上
        Annotation annotation = AnnotatedElementUtils.getMergedAnnotation(method, clazz);
        if (annotation != null) {
            return annotation;
        }
        Class<?> targetClass = mi.getThis().getClass();
        method = ClassUtils.getMostSpecificMethod(method, targetClass);
        // 目标类的方法上
        annotation = AnnotatedElementUtils.getMergedAnnotation(method, clazz);
        if (annotation != null) {
            return annotation;
        }
        // class上
        return AnnotatedElementUtils.getMergedAnnotation(mi.getThis().getClass(), clazz);
    }


    /**
     * The map is stored as given, and its iteration order sets the priority among matching
     * patterns.
     */
    public void setPackageDataSourceMapping(Map<String, String> packageDataSourceMapping) {
        this.packageDataSourceMapping = packageDataSourceMapping;
    }

    public void setMethodDataSourceMapping(Map<String, String> methodDataSourceMapping) {
        this.methodDataSourceMapping = methodDataSourceMapping;
    }

    public void setDbRoutingPropagation(DbRoutingPropagation dbRoutingPropagation) {
        this.dbRoutingPropagation = dbRoutingPropagation;
    }

    public void setPathMatcher(PathMatcher pathMatcher) {
        this.pathMatcher = pathMatcher;
    }
}
