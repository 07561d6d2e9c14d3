/*
 * Table mapper that uses a class's Table annotation value as the table name and otherwise falls
 * back to a wrapped table mapper. It remembers each table-to-class pair so that
 * tableName2EntityName can return the class's simple name.
 */
package com.calvatro.db.dao.mapper;

import com.calvatro.db.annotation.Table;

import java.util.HashMap;
import java.util.Map;

public class AnnotationTableMapper implements TableMapper {

    private Map<String/* table name */, Class<?>> tableMapping = new HashMap<String, Class<?>>();
    private Map<Class<?>, String/* table name */> entityMapping = new HashMap<Class<?>, String>();

    private TableMapper tableMapper;

    public AnnotationTableMapper(TableMapper tableMapper) {
        this.tableMapper = tableMapper;
    }

    @Override
    public String entity2TableName(Class<?> entityClass) {

        String tableName = entityMapping.get(entityClass);

        if (tableName == null) {

            Table table = entityClass.getAnnotation(Table.class);
            if (table != null) {
                tableName = table.value();
                // Only annotated classes are cached by class; unannotated ones reach the delegate
                // on every call.
                entityMapping.put(entityClass, tableName);
            } else {
                tableName = tableMapper.entity2TableName(entityClass);
            }

            // Each uncached lookup overwrites the table's entry, so the last class mapped to a
            // table name wins the reverse lookup.
            tableMapping.put(tableName, entityClass);
        }

        return tableName;
    }

    @Override
    public String tableName2EntityName(String tableName) {

        Class<?> clazz = tableMapping.get(tableName);
        // Tables never produced by entity2TableName fall through to the delegate.
        if (clazz == null) {
            return tableMapper.tableName2EntityName(tableName);
        }
        return clazz.getSimpleName();
    }

    public TableMapper getTableMapper() {
        return tableMapper;
    }
}
