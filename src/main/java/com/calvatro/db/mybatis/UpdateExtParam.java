/*
 * Builds update parameters whose entity is held as a field-to-value map, so extra values that are
 * not on the entity class can be written along with its own fields. ofParam converts an existing
 * UpdateParam, ofEntity converts an entity object, and doExt extends an instance in place. Each of
 * them merges the extra map into the entity map and adds the extra field names to the update list.
 * getValue reads from that map.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.ext.IExtensibleParam;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.BeanMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class UpdateExtParam extends UpdateParam {

    @SuppressWarnings("unchecked")
    public static UpdateExtParam ofParam(UpdateParam inst, Map<String, Object> ext, List<String> extFields) {
        // When ext is null, the original field list and a plain map copy of the entity are used
        // unchanged.
        List<String> updateFields = inst.getFields();
        Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(inst.getEntity());
        if (ext != null) {
            entityMap.putAll(ext);
            // extFields must be non-null whenever ext is. Extra fields are appended after the
            // existing ones, skipping duplicates, so a field named in both lists appears once.
            List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + updateFields.size());
            fields.addAll(updateFields);
            for (String extField : extFields) {
                if (!fields.contains(extField)) {
                    fields.add(extField);
                }
            }
            updateFields = fields;
        }
        UpdateExtParam param = new UpdateExtParam();
        param.init(inst.getEntityClass(), entityMap);
        param.setUpdateFields(updateFields);
        param.fromFilterParam(inst);
        return param;
    }

    @SuppressWarnings("unchecked")
    public static UpdateExtParam ofEntity(Object entity, Map<String, Object> ext, boolean skipNullFields) {
        // beforeUpdate runs before the bean is copied to a map, so any values it sets are included
        // in the update.
        if (entity instanceof IBaseEntity) {
            ((IBaseEntity) entity).beforeUpdate();
        }
        String[] updateFields = null;
        if (entity instanceof IBaseEntity) {
            updateFields = ((IBaseEntity) entity).getUpdateFields();
        }
        if (updateFields == null) {
            // 实体类未指定更新字段则默认更新所有字段
            updateFields = QueryHelper.getDBFieldNames(entity.getClass(), null);
        }
        Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(entity);
        if (ext != null) {
            entityMap.putAll(ext);
            List<String> fields = Lists.newArrayListWithExpectedSize(ext.size() + updateFields.length);
            fields.addAll(Arrays.asList(updateFields));
            // Unlike ofParam, the ext keys are appended here without a duplicate check.
            fields.addAll(ext.keySet());
            updateFields = fields.toArray(new String[0]);
        }
        UpdateExtParam param = new UpdateExtParam();
        param.init(entity.getClass(), entityMap);
        param.setUpdateFields(param.getFields(updateFields, skipNullFields));
        return param;
    }

    public UpdateExtParam(Class<?> entityClass, Map<String, Object> entity) {
        this(entityClass, entity, false);
    }

    public UpdateExtParam(Class<?> entityClass, Map<String, Object> entity, boolean skipNullFields) {
        super(entityClass, entity, skipNullFields);
    }

    private UpdateExtParam() {
        super();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Object getValue(String field) {
        // The cast relies on each factory and constructor in this class supplying a map as the
        // entity.
        Map<String, Object> map = (Map<String, Object>) super.getEntity();
        return map.get(field);
    }

    @SuppressWarnings("unchecked")
    @Override
    public IExtensibleParam doExt(Map<String, Object> ext, List<String> extFields) {
        Map<String, Object> entityMap = (Map<String, Object>) getEntity();
        // ext is merged into the held map in place and must be non-null here, because this method
        // has no null guard like the factories have.
        entityMap.putAll(ext);
        List<String> updateFields = getFields();
        List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + updateFields.size());
        fields.addAll(updateFields);
        for (String extField : extFields) {
            if (!fields.contains(extField)) {
                fields.add(extField);
            }
        }
        updateFields = fields;
        setUpdateFields(updateFields);
        return this;
    }
}
