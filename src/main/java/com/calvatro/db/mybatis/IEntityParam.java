/*
 * Accessors for an entity class, its table and class name.
 */
package com.calvatro.db.mybatis;

public interface IEntityParam {
    Class<?> getEntityClass();
    void setEntityClass(Class<?> entityClass);
    String getTable();
    String getEntityClassName();
}
