/*
 * Turns batch insert and batch update parameter objects into calls on JdbcDao. batchInsert passes
 * the insert fields, an exclusion list and, when SQL values exist, a value generator that supplies
 * their SQL and per-entity arguments. batchUpdate writes one update statement from the update
 * fields, the SQL values and the filters, then runs it with the parameter's values.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.ValueGenerator;
import com.calvatro.db.query.QueryHelper;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public abstract class JdbcParamMixer {
    public static Serializable[] batchInsert(JdbcDao jdbcDao, BatchInsertParam param) {
        String[] insertFields = param.getInsertFields();
        // Computed by QueryHelper from insertFields; fields with a SQL value are later taken out
        // of it so the generator can supply them.
        String[] excludeFields = QueryHelper.getDBFieldNames(param.getEntityClass(), "", insertFields);
        ValueGenerator valGen = null;
        if (param.getSqlValues() != null) {
            List<String> excludeFieldList = Lists.newArrayList(excludeFields);
            excludeFieldList.removeAll(param.getSqlValues().keySet());
            excludeFields = excludeFieldList.toArray(new String[0]);
            valGen = new BatchInsertValueGenerator(param, param.getSqlValues(), jdbcDao.getMapperProvider().getColumnMapper());
        }
        return jdbcDao.batchAdd(param.getEntityClass(), param.getEntities(), insertFields, valGen, excludeFields);
    }

    public static int[] batchUpdate(JdbcDao jdbcDao, BatchUpdateParam param) throws IllegalAccessException {
        // Rejected up front because the single SQL text built below is shared by all rows.
        if (param.isSkipNullFields()) {
            throw new IllegalArgumentException("Jdbc批量更新不支持skipNullFields特性");
        }
        StringBuilder sql = new StringBuilder();
        sql.append("update " + param.getTable()).append(" set ");
        int idx = 0;
        Map<String, SqlValue> sqlValues = param.getSqlValues();
        List<String> updateFields = Lists.newArrayList(param.getUpdateFields());
        if (sqlValues != null) {
            // Fields with a SQL value are written later as column = sql instead of column = ?.
            updateFields.removeAll(sqlValues.keySet());
        }
        String[] updateColumns = jdbcDao.fields2Columns(param.getEntityClass(), updateFields.toArray(new String[updateFields.size()]));
        for (String column : updateColumns) {
            // idx is shared by both loops, so a comma goes before every assignment except the
            // first, e.g. "set name = ?, age = ?, ver = <sql>".
            if (idx++ > 0) {
                sql.append(", ");
            }
            sql.append(column).append(" = ?");
        }
        if (sqlValues != null) {
            for (String key : sqlValues.keySet()) {
                if (idx++ > 0) {
                    sql.append(", ");
                }
                String column = jdbcDao.getMapperProvider().getColumnMapper().field2Column(param.getEntityClass(), key);
                sql.append(column).append(" = ").append(sqlValues.get(key).getSql());
            }
        }
        if (param.getFilters() != null) {
            idx = 0;
            // Filters are added one after another with no separators; any and or or must come from
            // logic filters in the list.
            for (Filter filter : param.getFilters()) {
                if (idx++ == 0) {
                    sql.append(" where ");
                }
                sql.append(filter.getSql());
            }
        }
        // param.getValues() must give the arguments for each row in the order of the ?
        // placeholders built above.
        return jdbcDao.batchUpdate(sql.toString(), param.getValues());
    }
    
    /**
     * Lets JdbcDao insert SQL expressions for the fields that have a SqlValue, along with their
     * arguments.
     */
    private static class BatchInsertValueGenerator implements ValueGenerator {
        
        private BatchInsertParam param;
        private ColumnMapper columnMapper;
        private Map<String, SqlValue> sqlValues;
        
        public BatchInsertValueGenerator(BatchInsertParam param, Map<String, SqlValue> sqlValues, ColumnMapper columnMapper) {
            this.param = param;
            this.sqlValues = sqlValues;
            this.columnMapper = columnMapper;
        }

        private String[] names;
        @Override
        public String[] getNames(Class<?> entityClass, boolean add) {
            // Names are taken from the sqlValues keys on the first call and cached; later changes
            // to the map are not seen.
            if (names != null) {
                return names;
            }
            names = new String[sqlValues.size()];
            int i = 0;
            for (String field : sqlValues.keySet()) {
                names[i++] = field;
            }
            return names;
        }

        @Override
        public String getSQL(Class<?> entityClass, String name, boolean add) {
            if (null != name) {
                return sqlValues.get(name).getSql();
            }
            return null;
        }

        @Override
        public Object[] getSqlArgs(Class<?> entityClass, Object entity, boolean add) {
            List<Object> values = Lists.newArrayList();
            String[] names = getNames(entityClass, add);
            if (names != null) {
                for (String name : names) {
                    // Arguments are collected name by name in the cached order, reading each arg
                    // field from the entity being inserted.
                    List<String> argFields = param.getArgFields(name);
                    if (CollectionUtils.isNotEmpty(argFields)) {
                        for (String argField : argFields) {
                            values.add(MybatisHelper.getFieldValue(entity, argField));
                        }
                    }
                }
            }
            return values.toArray();
        }
    }
}
