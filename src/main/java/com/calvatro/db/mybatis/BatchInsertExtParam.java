/*
 * Builds batch-insert parameters whose rows are maps rather than beans, so per-row extra columns
 * can be merged in. Both factories copy each entity into a map, merge the extension map at the
 * same index, and widen the insert field list from the first row only. The maps then go to init
 * and the widened fields to setInsertFields. The overridden init turns each stored map into an
 * Object[] row ordered by insertFields, and doExt extends an existing instance in place.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.ext.IBatchExtensibleParam;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;
import com.calvatro.util.BeanMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

public class BatchInsertExtParam extends BatchInsertParam {

    /**
     * exts, when not null, is read by index, so it needs an entry for each entity; a null entry
     * leaves that row unchanged. Extension fields join the list only when the first entity has an
     * ext map, because only index 0 widens it.
     */
    public static BatchInsertExtParam ofParam(BatchInsertParam inst, List<Map<String, Object>> exts, List<String> extFields) {
        String[] insertFields = inst.insertFields;
        Object[] array = inst.getEntities();
        List<Map<String, Object>> mapList = Lists.newArrayListWithExpectedSize(array.length);
        for (int i = 0; i < array.length; i++) {
            Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(array[i]);
            if (exts != null) {
                Map<String, Object> ext = exts.get(i);
                if (ext != null) {
                    entityMap.putAll(ext);
                    if (i == 0) {
                        List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + insertFields.length);
                        fields.addAll(Arrays.asList(insertFields));
                        // Keeps order and skips duplicates, so insert fields [id, name] with
                        // extFields [name, tenant] give [id, name, tenant].
                        for (String extField : extFields) {
                            if (!fields.contains(extField)) {
                                fields.add(extField);
                            }
                        }
                        insertFields = fields.toArray(new String[0]);
                    }
                }
            }
            mapList.add(entityMap);
        }
        BatchInsertExtParam param = new BatchInsertExtParam();
        // init must run before setInsertFields, because setting the fields rebuilds the value rows
        // from the entities stored here. The sqlValues, whose fields insertFields no longer holds,
        // go along with the fields their arguments are read from.
        param.init(mapList.toArray(), inst.getEntityClass());
        param.sqlValues = inst.sqlValues;
        param.argFieldMap = inst.argFieldMap;
        param.setInsertFields(insertFields);
        return param;
    }

    public static <T> BatchInsertExtParam ofEntity(Collection<T> entities, List<Map<String, Object>> ext) {
        // Empty input is rejected here because the field list is taken from array[0].
        Assert.notEmpty(entities, "entities cannot be empty");
        Class<?> entityClass = ArrayUtils.getComponentType(entities);
        Object[] array = entities.toArray(new Object[0]);
        String[] insertFields = null;
        // Only the first entity decides the insert fields; getDBFieldNames for the entity class is
        // used when it is not an IBaseEntity or returns null.
        if (array[0] instanceof IBaseEntity) {
            insertFields = ((IBaseEntity) array[0]).getInsertFields();
        }
        if (insertFields == null) {
            insertFields = QueryHelper.getDBFieldNames(entityClass, null);
        }
        List<Map<String, Object>> mapList = Lists.newArrayListWithExpectedSize(entities.size());
        for (int i = 0; i < array.length; i++) {
            // beforeInsert runs before the bean is copied, so the values it sets end up in the map
            // and in the row.
            if (array[i] instanceof IBaseEntity) {
                ((IBaseEntity) array[i]).beforeInsert();
            }
            Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(array[i]);
            if (ext != null) {
                entityMap.putAll(ext.get(i));
                if (i == 0) {
                    List<String> fields = Lists.newArrayListWithExpectedSize(ext.size() + insertFields.length);
                    fields.addAll(Arrays.asList(insertFields));
                    // Extension columns come from the keys of the first ext map; later maps add
                    // values but no new columns.
                    for (String extField : ext.get(i).keySet()) {
                        if (!fields.contains(extField)) {
                            fields.add(extField);
                        }
                    }
                    insertFields = fields.toArray(new String[0]);
                }
            }
            mapList.add(entityMap);
        }
        BatchInsertExtParam param = new BatchInsertExtParam();
        param.init(mapList.toArray(), entityClass);
        param.setInsertFields(insertFields);
        return param;
    }

    public <T> BatchInsertExtParam(Class<?> entityClass, Collection<Map<String, Object>> entities) {
        super(entities, entityClass);
    }

    protected BatchInsertExtParam() {
    }

    @Override
    protected void init() {
        // Columns keyed in sqlValues are dropped from insertFields, so they get no argument slot
        // in the rows; [id, name, created] with sqlValues keyed by created becomes [id, name].
        if (super.sqlValues != null && !super.sqlValues.isEmpty()) {
            List<String> list = Lists.newArrayList(insertFields);
            list.removeAll(super.sqlValues.keySet());
            insertFields = list.toArray(new String[0]);
        }
        values = Lists.newArrayList();
        // Each entity is cast to a map and read with get in insertFields order, so a key the map
        // lacks puts null in that slot.
        for (Object o : super.getEntities()) {
            Object[] vs = new Object[insertFields.length];
            Map<String, Object> e = (Map<String, Object>) o;
            for (int i = 0; i < insertFields.length; i++) {
                vs[i] = e.get(insertFields[i]);
            }
            values.add(vs);
        }
    }

    @Override
    public IBatchExtensibleParam doExt(List<Map<String, Object>> exts, List<String> extFields) {
        // Mutates the stored maps and returns this. Unlike ofParam, the fields widen at index 0
        // even when the first ext entry is null.
        String[] insertFields = this.insertFields;
        Object[] array = getEntities();
        for (int i = 0; i < array.length; i++) {
            Map<String, Object> entityMap = (Map<String, Object>) array[i];
            if (exts.get(i) != null) {
                entityMap.putAll(exts.get(i));
            }
            if (i == 0) {
                List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + insertFields.length);
                fields.addAll(Arrays.asList(insertFields));
                for (String extField : extFields) {
                    if (!fields.contains(extField)) {
                        fields.add(extField);
                    }
                }
                insertFields = fields.toArray(new String[0]);
            }
        }
        setInsertFields(insertFields);
        return this;
    }
}
