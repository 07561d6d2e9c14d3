/*
 * Resolves, once at construction, the entity and primary-key classes behind a mapper interface and
 * exposes them with the interface through getters for SQL providers. The key class is the second
 * type argument of the insert interface the mapper extends, with BaseInsertMapper checked before
 * BaseJdbcInsertMapper.
 */
package com.calvatro.db.mybatis;

import com.calvatro.util.reflect.ReflectUtils;

public abstract class AbstractMapperProvider {

    private Class<?> mapperInterface;
    private Class<?> entityClass;
    private Class<?> pkClass;

    public AbstractMapperProvider(Class<?> mapperInterface) {
        this.mapperInterface = mapperInterface;
        this.entityClass = MybatisHelper.getMapperEntityClass(mapperInterface);

        if (BaseInsertMapper.class.isAssignableFrom(mapperInterface)) {
            this.pkClass = ReflectUtils.getInterfaceGenericType(mapperInterface, BaseInsertMapper.class, 1);
        } else if (BaseJdbcInsertMapper.class.isAssignableFrom(mapperInterface)) {
            this.pkClass = ReflectUtils.getInterfaceGenericType(mapperInterface, BaseJdbcInsertMapper.class, 1);
        }
        // Reached when neither insert interface is extended or its ID argument was not resolved;
        // the superclass's second generic argument is tried instead.
        if (pkClass == null) {
            pkClass = ReflectUtils.getSuperClassGenericType(mapperInterface, 1);
        }
    }

    public Class<?> getMapperInterface() {
        return mapperInterface;
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Class<?> getPkClass() {
        return pkClass;
    }

    /**
     * Provider method shared by the mapper methods annotated with
     * <code>method = "dynamicSQL"</code>; it only returns a placeholder text.
     */
    public String dynamicSQL(Object record) {
        return "dynamicSQL";
    }
}
