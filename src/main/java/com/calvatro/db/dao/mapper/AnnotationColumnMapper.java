/*
 * Column mapper that honors Column annotations on fields, or on getters of read-write properties,
 * and defers to a wrapped column mapper for everything else. field2Column groups its results by
 * the table name from the wrapped table mapper and caches each one. It also records annotated
 * column-to-field pairs so that column2Field can reverse them. Reverse lookups therefore succeed
 * here only for annotated columns that field2Column has already resolved; all other columns go to
 * the wrapped mapper.
 */
package com.calvatro.db.dao.mapper;

import com.google.common.collect.Maps;
import com.calvatro.db.annotation.Column;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;

public class AnnotationColumnMapper implements ColumnMapper {

    /**
     * Per-table cache of every resolved column name, annotated or delegated, keyed by field name.
     */
    private Map<String/* table name */, Map<String/* field name */, String/* column name */>> tableFieldMapping = new HashMap<String, Map<String, String>>();
    /**
     * Per-table reverse map holding only annotated columns, filled as field2Column resolves them.
     */
    private Map<String/* table name */, Map<String/* column name */, String/* field name */>> tableColumnMapping = new HashMap<String, Map<String, String>>();

    private ColumnMapper columnMapper;
    private TableMapper tableMapper;

    public AnnotationColumnMapper(TableMapper tableMapper, ColumnMapper columnMapper) {
        this.tableMapper = tableMapper;
        this.columnMapper = columnMapper;
    }

    @Override
    public String field2Column(Class<?> entityClass, String fieldName) {

        // A null class, or a name not matching FIELD_REGEX (for example one containing an
        // underscore or a dot), bypasses the cache and goes straight to the delegate.
        if (entityClass != null && FIELD_REGEX.matcher(fieldName).matches()) {

            final String table = tableMapper.entity2TableName(entityClass);
            Map<String, String> fieldMapping = tableFieldMapping.get(table);
            if (fieldMapping == null) {
                fieldMapping = Maps.newHashMap();
                tableFieldMapping.put(table, fieldMapping);
            }

            Map<String, String> columnMapping = tableColumnMapping.get(table);
            if (columnMapping == null) {
                columnMapping = Maps.newHashMap();
                tableColumnMapping.put(table, columnMapping);
            }

            String columnName = fieldMapping.get(fieldName);
            if (columnName == null) {

                Column column = null;

                // The field annotation wins; the getter is consulted only when the field is absent
                // or unannotated.
                Field field = ReflectionUtils.findField(entityClass, fieldName);
                if (field != null) {
                    column = field.getAnnotation(Column.class);
                }
                if (column == null) {
                    PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(entityClass, fieldName);

                    if (pd != null) {
                        Method getter = pd.getReadMethod();
                        // A getter annotation counts only when the property also has a setter.
                        if (pd.getWriteMethod() != null && getter != null) {
                            column = getter.getAnnotation(Column.class);
                        }
                    }
                }
                if (column != null) {
                    // Only annotated columns are recorded for reversal; delegated names are
                    // reversed by the delegate in column2Field.
                    columnMapping.put(column.value(), fieldName);
                    columnName = column.value();
                } else {
                    columnName = columnMapper.field2Column(entityClass, fieldName);
                }

                // Both annotated and delegated results are cached, so later calls skip reflection;
                // nothing ever clears this cache.
                fieldMapping.put(fieldName, columnName);
            }
            return columnName;

        } else {
            return this.columnMapper.field2Column(entityClass, fieldName);
        }
    }

    @Override
    public String column2Field(String tableName, String columnName) {

        // tableName must match what the table mapper produced, because that is the key
        // field2Column used.
        Map<String, String> columnMapping = tableColumnMapping.get(tableName);
        if (columnMapping != null) {
            String field = columnMapping.get(columnName);
            if (field != null) {
                return field;
            }
        }

        return this.columnMapper.column2Field(tableName, columnName);
    }

    public ColumnMapper getColumnMapper() {
        return columnMapper;
    }

    public TableMapper getTableMapper() {
        return tableMapper;
    }
}
