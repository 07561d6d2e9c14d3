/*
 * Two-way contract between entity classes and table names.
 */
package com.calvatro.db.dao.mapper;

public interface TableMapper {

    public String entity2TableName(Class<?> entityClass);

    public String tableName2EntityName(String tableName);
}
