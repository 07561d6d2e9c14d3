/*
 * Builds batch-update parameters whose entities are maps, so per-row extra columns can be set
 * alongside the bean properties. The factories copy each entity into a map, merge the extension
 * map at the same index, and widen the update fields from the first row before passing maps,
 * entity class and skipNullFields to init. doExt widens an existing instance in place.
 * getEntityValue reads values by key because the stored entities are maps.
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

public class BatchUpdateExtParam extends BatchUpdateParam {

    /**
     * exts is read by index and needs an entry for each entity. Update fields widen only when the
     * first entity has a non-null ext map, with duplicates skipped, so [name, status] with
     * extFields [status, note] gives [name, status, note].
     */
    public static BatchUpdateExtParam ofParam(BatchUpdateParam inst, List<Map<String, Object>> exts, List<String> extFields) {
        List<String> updateFields = inst.getUpdateFields();
        Object[] array = inst.getEntities();
        List<Map<String, Object>> mapList = Lists.newArrayListWithExpectedSize(array.length);
        for (int i = 0; i < array.length; i++) {
            Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(array[i]);
            if (exts != null) {
                Map<String, Object> ext = exts.get(i);
                if (ext != null) {
                    entityMap.putAll(ext);
                    if (i == 0) {
                        List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + updateFields.size());
                        fields.addAll(updateFields);
                        for (String extField : extFields) {
                            if (!fields.contains(extField)) {
                                fields.add(extField);
                            }
                        }
                        updateFields = fields;
                    }
                }
            }
            mapList.add(entityMap);
        }
        BatchUpdateExtParam param = new BatchUpdateExtParam();
        param.init(mapList.toArray(), inst.getEntityClass(), inst.isSkipNullFields());
        param.setUpdateFields(updateFields);
        // The filter part of the new param comes from inst through fromFilterParam, applied after
        // the fields are set.
        param.fromFilterParam(inst);
        return param;
    }

    public static <T> BatchUpdateExtParam ofEntity(Collection<T> entities, List<Map<String, Object>> ext, boolean skipNullFields) {
        // Empty input is rejected because the field list comes from the first entity. Its
        // getUpdateFields is used when it is an IBaseEntity returning non-null; otherwise
        // getDBFieldNames for the class is used.
        Assert.notEmpty(entities, "entities cannot be empty");
        Class<?> entityClass = ArrayUtils.getComponentType(entities);
        Object[] array = entities.toArray(new Object[0]);
        String[] updateFields = null;
        if (array[0] instanceof IBaseEntity) {
            updateFields = ((IBaseEntity) array[0]).getUpdateFields();
        }
        if (updateFields == null) {
            updateFields = QueryHelper.getDBFieldNames(entityClass, null);
        }
        List<Map<String, Object>> mapList = Lists.newArrayListWithExpectedSize(entities.size());
        for (int i = 0; i < array.length; i++) {
            Map<String, Object> entityMap = BeanMapper.create().copyBeanToMap(array[i]);
            // When ext is given, each row needs a non-null map at its index, and the keys of the
            // first map are appended to the update fields.
            if (ext != null) {
                entityMap.putAll(ext.get(i));
                if (i == 0) {
                    List<String> fields = Lists.newArrayListWithExpectedSize(ext.size() + updateFields.length);
                    fields.addAll(Arrays.asList(updateFields));
                    fields.addAll(ext.get(i).keySet());
                    updateFields = fields.toArray(new String[0]);
                }
            }
            mapList.add(entityMap);
        }
        BatchUpdateExtParam param = new BatchUpdateExtParam();
        param.init(mapList.toArray(), entityClass, skipNullFields);
        param.withUpdateFields(updateFields);
        return param;
    }

    public <T> BatchUpdateExtParam(Class<?> entityClass, Collection<Map<String, Object>> entities) {
        this(entityClass, entities, false);
    }

    public <T> BatchUpdateExtParam(Class<?> entityClass, Collection<Map<String, Object>> entities, boolean skipNullFields) {
        super(entityClass, entities.toArray(new Map[entities.size()]), skipNullFields);
    }

    protected BatchUpdateExtParam() {
    }

    @Override
    public IBatchExtensibleParam doExt(List<Map<String, Object>> exts, List<String> extFields) {
        // Merges into the stored maps and returns this. The fields widen only if exts has a
        // non-null entry at index 0; other null entries leave their row as is.
        List<String> updateFields = getUpdateFields();
        Object[] array = getEntities();
        for (int i = 0; i < array.length; i++) {
            Map<String, Object> entityMap = (Map<String, Object>) array[i];
            Map<String, Object> ext = exts.get(i);
            if (ext != null) {
                entityMap.putAll(ext);
                if (i == 0) {
                    List<String> fields = Lists.newArrayListWithExpectedSize(extFields.size() + updateFields.size());
                    fields.addAll(updateFields);
                    for (String extField : extFields) {
                        if (!fields.contains(extField)) {
                            fields.add(extField);
                        }
                    }
                    updateFields = fields;
                }
            }
        }
        setUpdateFields(updateFields);
        return this;
    }

    @Override
    protected Object getEntityValue(Object entity, String field) {
        Map<String, Object> e = (Map<String, Object>) entity;
        return e.get(field);
    }
}
