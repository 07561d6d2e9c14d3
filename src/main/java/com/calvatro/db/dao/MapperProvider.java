/*
 * Pairs one table mapper with one column mapper and keeps a static registry of providers keyed by
 * namespace, so other code can fetch mappers without holding a provider. Constructing a provider
 * registers it (under the empty namespace by default) and replaces any earlier provider in that
 * namespace. Passing false to the boolean constructor skips registration. The mappers are assigned
 * afterwards through the setters, so static lookups return null until those run.
 */
package com.calvatro.db.dao;

import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.db.dao.mapper.TableMapper;
import com.calvatro.util.value.ValueUtils;

import java.util.HashMap;
import java.util.Map;

public class MapperProvider {

    private static final Map<String, MapperProvider> namespaceMap = new HashMap<String, MapperProvider>();

    public static TableMapper getTableMapper(String namespace) {
        namespace = ValueUtils.ifNull(namespace, "");
        return namespaceMap.get(namespace).getTableMapper();
    }

    public static ColumnMapper getColumnMapper(String namespace) {
        namespace = ValueUtils.ifNull(namespace, "");
        return namespaceMap.get(namespace).getColumnMapper();
    }

    private TableMapper tableMapper;
    private ColumnMapper columnMapper;

    public MapperProvider() {
        this(true);
    }

    public MapperProvider(boolean addToNamespace) {

        if (addToNamespace) {
            init("");
        }
    }

    public MapperProvider(String namespace) {
        init(namespace);
    }

    private void init(String namespace) {
        namespaceMap.put(namespace, this);
    }

    public TableMapper getTableMapper() {
        return tableMapper;
    }

    public ColumnMapper getColumnMapper() {
        return columnMapper;
    }

    public void setTableMapper(TableMapper tableMapper) {
        this.tableMapper = tableMapper;
    }

    public void setColumnMapper(ColumnMapper columnMapper) {
        this.columnMapper = columnMapper;
    }
}
