/*
 * Two-way contract between entity field names and column names, plus a pattern for plain
 * identifier-like field names.
 */
package com.calvatro.db.dao.mapper;

import java.util.regex.Pattern;

public interface ColumnMapper {

    public Pattern FIELD_REGEX = Pattern.compile("[a-zA-Z]+[0-9$]*[a-zA-Z]*");

    public String field2Column(Class<?> entityClass, String fieldName);

    public String column2Field(String tableName, String columnName);
}
