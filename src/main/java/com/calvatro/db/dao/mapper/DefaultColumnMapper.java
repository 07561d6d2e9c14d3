/*
 * Identity column mapper: fields and columns share names, so both directions return the input
 * unchanged.
 */
package com.calvatro.db.dao.mapper;

public class DefaultColumnMapper implements ColumnMapper {

    @Override
    public String field2Column(Class<?> entityClass, String fieldName) {
        return fieldName;
    }

    @Override
    public String column2Field(String tableName, String columnName) {
        return columnName;
    }
}
