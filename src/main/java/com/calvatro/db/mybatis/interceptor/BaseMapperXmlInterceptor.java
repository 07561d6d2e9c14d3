/*
 * Wraps mapper method calls so that a query-filter parameter passed first carries the entity class
 * of the mapper being called. It then logs the type that results will be mapped to and lets the
 * call proceed unchanged.
 */
package com.calvatro.db.mybatis.interceptor;

import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.MybatisHelper;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * 基础的Mapper拦截器,主要是在这里将实际的实体类型填入查询参数中,以便后续处理使用,这确实算是一个脏活
 *
 */
public class BaseMapperXmlInterceptor implements MethodInterceptor {

    public Object invoke(MethodInvocation mi) throws Throwable {
        Object[] args = mi.getArguments();
        if (args[0] instanceof AbstractQueryFilterParam) {
            AbstractQueryFilterParam<?> q = (AbstractQueryFilterParam) args[0];
            Class<?> entityClass = getMapperEntityClass(mi);
            // The mapper's entity class wins over whatever the caller set, but a null lookup
            // leaves the caller's value in place.
            if (q.getEntityClass() != entityClass && entityClass != null)
                q.setEntityClass(entityClass);

            Class<?> resultType = q.getEntityClass();
            // An explicit result class on an entity query overrides the entity class only for the
            // log line; nothing is written back to the parameter.
            if (args[0] instanceof EntityQueryParam) {
                EntityQueryParam eq = (EntityQueryParam) args[0];
                if (eq.getResultClass() != null)
                    resultType = eq.getResultClass();
            }
            if (resultType != null) {
                System.out.println("********************** Result Type[" + getMapperMethod(mi) + "] **********************");
                System.out.println(resultType.getName());
            }
        }
        return mi.proceed();
    }

    private Class<?> getMapperEntityClass(MethodInvocation invocation) {
        return MybatisHelper.getMapperEntityClass(invocation.getThis().getClass());
    }

    private String getMapperMethod(MethodInvocation invocation) {
        // Joins the name of the invoked object's first interface with the method name, for example
        // com.app.UserMapper.selectById.
        return invocation.getThis().getClass().getInterfaces()[0].getName() + "." + invocation.getMethod().getName();
    }
}
