/*
 * Builds insert parameters whose entity is a property map, so columns beyond a bean's own fields
 * can be inserted. ofParam and ofEntity flatten a bean with BeanMapper, merge an extension map
 * over it and append new field names; doExt does the same on a built instance. initFields then
 * fills insertValues from the map, aligned by index with insertFields.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.mybatis.ext.IExtensibleParam;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.BeanMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class InsertExtParam extends InsertParam {
    /**
     * When ext is non-null, extFields must be too; names come from extFields rather than ext's
     * keys, so an unlisted ext entry sits in the map without being inserted.
     */
    public static InsertExtParam ofParam(InsertParam inst, Map<String, Object> ext, List<String> extFields) {
        String[] insertFields = inst.insertFields;
        Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(inst.getEntity());
        if (ext != null) {
            entityMap.putAll(ext);
            List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + insertFields.length);
            fields.addAll(Arrays.asList(insertFields));
            for (String extField : extFields) {
                // The contains check keeps order and skips duplicates: fields [id, name] with
                // extFields [name, tag] become [id, name, tag].
                if (!fields.contains(extField)) {
                    fields.add(extField);
                }
            }
            insertFields = fields.toArray(new String[0]);
        }
        InsertExtParam param = new InsertExtParam();
        param.init(inst.getEntityClass(), entityMap, insertFields);
        return param;
    }

    public static InsertExtParam ofEntity(Object entity, Map<String, Object> ext) {
        // beforeInsert runs first so the map copy below sees its changes.
        if (entity instanceof IBaseEntity) {
            ((IBaseEntity) entity).beforeInsert();
        }

        String[] insertFields = null;
        if (entity instanceof IBaseEntity) {
            insertFields = ((IBaseEntity) entity).getInsertFields();
        }
        // Falls back to QueryHelper's field names for the class when the entity gives none or is
        // not an IBaseEntity.
        if (insertFields == null) {
            insertFields = QueryHelper.getDBFieldNames(entity.getClass(), null);
        }
        
        Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(entity);
        if (ext != null) {
            // Ext values overwrite same-named bean properties, and each new ext key is appended as
            // an insert field.
            entityMap.putAll(ext);
            List<String> fields = Lists.newArrayListWithExpectedSize(ext.size() + insertFields.length);
            fields.addAll(Arrays.asList(insertFields));
            for (String extField : ext.keySet()) {
                if (!fields.contains(extField)) {
                    fields.add(extField);
                }
            }
            insertFields = fields.toArray(new String[0]);
        }

        InsertExtParam param = new InsertExtParam();
        param.init(entity.getClass(), entityMap, insertFields);
        return param;
    }
    
    public InsertExtParam(Class<? extends IBaseId> entityClass, Map<String, Object> entity) {
        super(entityClass, entity);
    }
    
    private InsertExtParam() {

    }



    @Override
    protected void initFields() {
        // Names with an sqlValues entry are dropped so insertValues holds only map-backed values.
        if (sqlValues != null && !sqlValues.isEmpty()) {
            List<String> list = Lists.newArrayList(insertFields);
            list.removeAll(sqlValues.keySet());
            insertFields = list.toArray(new String[0]);
        }
        insertValues = new Object[insertFields.length];
        Map<String, Object> map = (Map)super.getEntity();
        for (int i = 0; i < insertFields.length; i++) {
            // A field with no map entry yields null.
            insertValues[i] = map.get(insertFields[i]);
        }
    }

    @Override
    public IExtensibleParam doExt(Map<String, Object> ext, List<String> extFields) {
        // Mutates the entity map in place and assumes getEntity returns a Map.
        Map<String, Object> entityMap = (Map)getEntity();
        entityMap.putAll(ext);
        String[] insertFields = this.insertFields;
        List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + insertFields.length);
        fields.addAll(Arrays.asList(insertFields));
        for (String extField : extFields) {
            if (!fields.contains(extField)) {
                fields.add(extField);
            }
        }
        insertFields = fields.toArray(new String[0]);
        setInsertFields(insertFields);
        return this;
    }
}
