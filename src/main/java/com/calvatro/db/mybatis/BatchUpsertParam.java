/*
 * Collects a non-empty batch of entities into the parts of an insert that updates existing rows:
 * an ordered insert field list, one value row per entity, and per-field update expressions or
 * direct values. The constructors first set the entity class and run beforeInsert, then choose
 * insert fields and build the rows, then run beforeUpdate and choose update fields. This order
 * matters because the field lookups and row values need the class and entities already set. Every
 * change to the insert fields goes through setInsertFields and onChange, which rebuild all rows.
 * SQL values with argument parts record entity property names in argFieldMap, and getSqlValues
 * binds them for each entity.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.db.Strings;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 批量upsert
 */
public class BatchUpsertParam extends AbstractInsertParam<BatchUpsertParam> {


    /**
     * The batch in caller order; rows in insertValues follow the same order, one per entity.
     */
    private Object[] entities;

    /**
     * The order here is both the column order of getInsertColumns and the value order in every
     * row.
     */
    protected String[] insertFields;
    protected String[] insertColumns;
    /**
     * Rebuilt in full by init() whenever the insert fields change; each row has
     * insertFields.length entries.
     */
    protected List<Object[]> insertValues;

    /**
     * Parallel to updateValues: entry i of one belongs to entry i of the other, so a removal must
     * happen in both lists at once.
     */
    protected List<String> updateFields;
    protected List<Object> updateValues;

    // < 列名, sql表达式 >
    protected Map<String, String> updateSqlValues;
    // < sql values 列名, 实体变量属性集合 >
    private Map<String, List<String>> argFieldMap;

    /**
     * Returns a copy of the param's SQL values in the same key order. Each entry with recorded
     * argument fields gets a new SqlValue whose arg parts are replaced, in order, by this entity's
     * values for those fields; literal parts, and entries with no recorded fields, are kept. For
     * example, parts [literal, arg, literal] with recorded fields [price] keep both literals
     * around the entity's price value. The recorded list needs one name per arg part. The param's
     * own map is left unchanged, and null sqlValues gives null.
     */
    public static Map<String, SqlValue> getSqlValues(BatchUpsertParam param, Object entity) {
        Map<String, SqlValue> sqlValues = param.getSqlValues();
        if (sqlValues != null) {
            Map<String, SqlValue> newSqlValues = Maps.newLinkedHashMap(sqlValues);
            for (Map.Entry<String, SqlValue> entry : sqlValues.entrySet()) {
                List<String> list = param.argFieldMap != null ? param.argFieldMap.get(entry.getKey()) : Collections.emptyList();
                if (CollectionUtils.isNotEmpty(list)) {
                    SqlValue sqlValue = new SqlValue();
                    int index = 0;
                    for (SqlValue.Part part : entry.getValue().getList()) {
                        // 绑定对应的实体属性的值
                        sqlValue.add(part.isArg() ? SqlValue.argPart(MybatisHelper.getFieldValue(entity, list.get(index++))) : part);
                    }
                    newSqlValues.put(entry.getKey(), sqlValue);
                }
            }
            return newSqlValues;
        }
        return null;
    }

    public <T> BatchUpsertParam(Collection<T> entities) {
        this(ArrayUtils.getComponentType(entities), entities);
    }

    public <T> BatchUpsertParam(Class<T> entityClass, Collection<?> entities) {
        Assert.notEmpty(entities, "entities cannot be empty");
        // The collection is copied into an array once, so later changes to the collection are not
        // seen.
        Object[] array = entities.toArray(new Object[0]);
        // init must run first, because the field lookup and the row values depend on the entity
        // class it sets and on the effects of beforeInsert.
        init(entityClass, array);
        initInsertFields(array[0]);
        // Runs after the rows are built, so changes made by beforeUpdate reach insertValues only
        // when the insert fields are set again.
        initUpdateFields(array);
    }

    public <T> BatchUpsertParam(T[] entities) {
        // A null class makes init use the runtime class of the first element.
        this(null, entities);
    }

    public <T> BatchUpsertParam(Class<T> entityClass, T[] entities) {
        init(entityClass, entities);
        initInsertFields(entities[0]);
        initUpdateFields(entities);
    }

    /**
     * Sets up nothing; a subclass using it must call init, initInsertFields and initUpdateFields
     * in that order, as the public constructors do.
     */
    protected BatchUpsertParam() {
    }

    public Object[] getEntities() {
        return entities;
    }

    public String[] getInsertFields() {
        return insertFields;
    }

    public String getInsertColumns() {
        // Columns are mapped again on each call, so the result follows the current insertFields;
        // the names are joined by a comma with no space.
        insertColumns = MybatisHelper.fields2Columns(namespace, super.getEntityClass(), insertFields);
        return StringUtils.arrayToCommaDelimitedString(insertColumns);
    }

    public List<Object[]> getInsertValues() {
        return insertValues;
    }

    public BatchUpsertParam withInsertFields(String... field) {
        Assert.notEmpty(field, "Parameter field is required");
        setInsertFields(field);
        return this;
    }

    // 排除一些insertFields
    public BatchUpsertParam excludeInsertFields(String... ignoreFields) {
        Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");
        // The list is rebuilt from the entity class with the given names left out, so a list
        // chosen earlier with withInsertFields is discarded.
        setInsertFields(QueryHelper.getDBFieldNames(super.getEntityClass(), null, ignoreFields));
        return this;
    }


    /**
     * Each field gets values(${field}) with the placeholder resolved to its column, in place of
     * the entries held before.
     */
    public BatchUpsertParam withUpdateFields(String... field) {
        Assert.notEmpty(field, "Parameter field is required");
        setUpdateFields(Arrays.asList(field));
        return this;
    }

    // 排除一些updateFields
    public BatchUpsertParam excludeUpdateFields(String... ignoreFields) {
        Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");
        List<String> excludes = Arrays.asList(ignoreFields);
        // Only SQL-expression entries are removed; direct values set with update stay, and names
        // that are not present are ignored.
        updateSqlValues.keySet().removeAll(excludes);
        return this;
    }

    // UPDATE时的直接修改值
    public BatchUpsertParam update(String field, Object value) {
        if (updateFields == null) {
            updateFields = new ArrayList<>();
            updateValues = new ArrayList<>();
        }
        // Setting the same field twice keeps one entry holding the latest value.
        int index = updateFields.indexOf(field);
        if (index != -1) {
            updateValues.set(index, value);
        } else {
            updateFields.add(field);
            updateValues.add(value);
        }

        // A field holds either a direct value or a SQL expression, so its expression entry is
        // dropped here, just as updateSqlValue drops a direct value.
        this.updateSqlValues.remove(field);

        return this;
    }

    // UPDATE时的需要的使用sql表达式修改值
    public BatchUpsertParam updateSqlValue(String field, String sqlValue) {
        if (updateFields != null) {
            // The same index is removed from both parallel lists to keep them aligned.
            int index = updateFields.indexOf(field);
            if (index != -1) {
                updateFields.remove(index);
                if (updateValues != null) {
                    updateValues.remove(index);
                }
            }
        }
        if (this.updateSqlValues == null) {
            updateSqlValues = new HashMap<>(2);
        }

        // Each ${name} placeholder is replaced by the column MybatisHelper gives for that field,
        // so values(${userName}) ends up with the column name in place of the placeholder; text
        // without placeholders is stored as given.
        Set<String> fields = Strings.getPlaceHolders(sqlValue);
        //  ${} -> 实体列
        if (!fields.isEmpty()) {
            Map<String, String> placeHolders = Maps.newHashMapWithExpectedSize(fields.size());
            for (String f : fields) {
                placeHolders.put(f, MybatisHelper.field2Column(namespace, getEntityClass(), f));
            }
            sqlValue = Strings.replace(sqlValue, placeHolders);
        }

        // The key is the field name as passed, and a later call for the same field replaces its
        // expression.
        this.updateSqlValues.put(field, sqlValue);
        return this;
    }

    protected BatchUpsertParam setInsertFields(String[] fields) {
        this.insertFields = fields;
        onChange();
        return this;
    }

    protected <T> void init(Class<?> entityClass, T[] entities) {
        Assert.notEmpty(entities, "entities cannot be empty");
        this.entities = entities;
        // The first element decides both the default entity class and whether beforeInsert runs;
        // when it is an IBaseEntity, every element is cast to IBaseEntity, so all elements must be
        // one.
        T first = entities[0];
        if (entityClass != null) {
            super.setEntityClass(entityClass);
        } else {
            super.setEntityClass(first.getClass());
        }

        if (first instanceof IBaseEntity) {
            for (T entity : entities) {
                ((IBaseEntity) entity).beforeInsert();
            }
        }
    }

    protected <T> void initInsertFields(T first) {
        String[] insertFields = null;

        // An IBaseEntity may supply its own insert field list; a null list falls back to all DB
        // field names of the entity class.
        if (first instanceof IBaseEntity) {
            insertFields = ((IBaseEntity) first).getInsertFields();
        }

        if (insertFields == null) {
            insertFields = QueryHelper.getDBFieldNames(super.getEntityClass(), null);
        }

        setInsertFields(insertFields);
    }


    protected void init() {
        // Fields that have a SQL value are removed from insertFields itself, so they stay removed
        // on later rebuilds; for example, [id, name, total] with a SQL value keyed total leaves
        // [id, name].
        if (this.sqlValues != null && !this.sqlValues.isEmpty()) {
            List<String> list = Lists.newArrayList(insertFields);
            list.removeAll(this.sqlValues.keySet());
            insertFields = list.toArray(new String[0]);
        }
        // 初始化值
        insertValues = Lists.newArrayList();
        for (Object entity : entities) {
            Object[] rowValues = new Object[insertFields.length];
            for (int i = 0; i < insertFields.length; i++) {
                // Values are read from each entity at this moment, in insertFields order.
                rowValues[i] = MybatisHelper.getFieldValue(entity, insertFields[i]);
            }
            insertValues.add(rowValues);
        }
    }

    @Override
    protected void onChange() {
        // Rebuilds the rows through the no-argument init, not through init(Class, T[]).
        init();
    }

    protected <T> void initUpdateFields(T[] entities) {
        T first = entities[0];
        // 更新数据操作之前.
        if (first instanceof IBaseEntity) {
            for (T entity : entities) {
                ((IBaseEntity) entity).beforeUpdate();
            }
        }

        String[] updateFields = null;
        if (first instanceof IBaseEntity) {
            updateFields = ((IBaseEntity) first).getUpdateFields();
        }

        if (updateFields == null) {
            updateFields = QueryHelper.getDBFieldNames(super.getEntityClass(), null);
        }

        List<String> fields = Arrays.asList(updateFields);
        setUpdateFields(fields);
    }

    /**
     * The fields' entries replace those held before.
     */
    protected void setUpdateFields(List<String> fields) {
        // An empty field list leaves the map null, because updateSqlValue is what creates it
        // again.
        updateSqlValues = null;
        for (String field : fields) {
            updateSqlValue(field, "values(${" + field + "})");
        }

    }


    /**
     * Binds nothing: the argument's field name is appended, in call order, under the SQL value's
     * key, and null is returned, so getSqlValues binds the real values for each entity later.
     */
    @Override
    protected Object getArgFieldValue(String field, String argField) {
        if (argFieldMap == null) {
            argFieldMap = new HashMap<>();
        }
        argFieldMap.compute(field, (f, list) -> {
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(argField);
            return list;
        });
        return null;
    }

}
