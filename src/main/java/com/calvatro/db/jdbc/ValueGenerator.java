/*
 * Contract that gives, per entity class and insert-or-update flag, the property names to assign,
 * optional SQL arguments (null by default) and an SQL fragment per name.
 */
package com.calvatro.db.jdbc;

public interface ValueGenerator {
    /**
     *
     * @param add
     * @return 需要对它们赋值的属性
     */
    String[] getNames(Class<?> beanClass, boolean add);

    default Object[] getSqlArgs(Class<?> entityClass, Object entity, boolean add) {
        return null;
    }

    /**
     *
     * @param name
     * @return 需要合并到insert语句中获取其value值的SQL（例如限定条件、GET_LOCK函数、自定义的Function脚本等等）
     */
    String getSQL(Class<?> beanClass, String name, boolean add);
}
