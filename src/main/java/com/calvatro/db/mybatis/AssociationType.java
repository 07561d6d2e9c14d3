/*
 * Describes a nested result mapping: target field, element type, optional collection type and
 * column mapping. generateId derives a string id from these together with a statement id and a
 * result type name.
 */
package com.calvatro.db.mybatis;

import java.util.Arrays;
import java.util.Map;

public class AssociationType {

    private String field;
    private Class<?> type;
    private Class<?> collectionType;
    private Map<String, String> columnMapping;

    public AssociationType(String field, Class<?> type, Map<String, String> columnMapping) {
        this(field, null, type, columnMapping);
    }

    public AssociationType(String field, Class<?> collectionType, Class<?> type, Map<String, String> columnMapping) {
        this.field = field;
        this.type = type;
        this.collectionType = collectionType;
        this.columnMapping = columnMapping;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Class<?> getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(Class<?> collectionType) {
        this.collectionType = collectionType;
    }

    public Map<String, String> getColumnMapping() {
        return columnMapping;
    }

    public void setColumnMapping(Map<String, String> columnMapping) {
        this.columnMapping = columnMapping;
    }

    /**
     * Example: msId "m", result type "R", field "items", a collection type and no mapping give
     * "m_R[items]_collection[all]". A non-empty mapping is reduced to Arrays.hashCode of its
     * "key=value" strings in map iteration order, so the id depends on that order, and different
     * mappings can share a hash.
     */
    public String generateId(String msId, String resultTypeName) {
        StringBuilder buff = new StringBuilder();
        buff.append(msId).append("_").append(resultTypeName);
        buff.append("[").append(this.field).append("]");
        buff.append(this.collectionType != null ? "_collection[" : "_[");
        if (columnMapping == null || columnMapping.isEmpty()) {
            buff.append("all]");
        } else {
            String[] array = new String[columnMapping.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : columnMapping.entrySet()) {
                array[i++] = entry.getKey() + '=' + entry.getValue();
            }
            buff.append(Arrays.hashCode(array)).append("]");
        }
        return buff.toString();
    }
}
