/*
 * Describes extension data for one entity class: the field names plus either one ext map or, for
 * batches, a list of ext maps. The static factories pick a private constructor. Each constructor
 * asserts that the class is present and fills extFields from the map keys when no names are given.
 * There are no setters, so nothing changes after construction.
 */
package com.calvatro.db.mybatis.ext;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;

public class ParamExt {
    private Class<?> entityClass;

    private List<String> extFields;

    private Map<String, Object> ext;

    private List<Map<String, Object>> exts;

    /**
     * Fields-only form, so ext and exts stay null; with no names given, varargs yield an empty,
     * fixed-size list.
     */
    public static ParamExt create(Class<?> entityClass, String... extFields) {
        return new ParamExt(entityClass, Arrays.asList(extFields));
    }

    public static ParamExt create(Class<?> entityClass, Map<String, Object> ext) {
        // extFields is null here, so the keys of ext become the field list.
        return new ParamExt(entityClass, null, ext);
    }

    /**
     * When both are given, the supplied extFields is kept even if it differs from the map keys.
     */
    public static ParamExt create(Class<?> entityClass, List<String> extFields, Map<String, Object> ext) {
        return new ParamExt(entityClass, extFields, ext);
    }

    public static ParamExt createBatch(Class<?> entityClass, List<Map<String, Object>> exts) {
        // Field names come from the keys of all maps combined.
        return new ParamExt(entityClass, null, exts);
    }

    public static ParamExt createBatch(Class<?> entityClass, List<String> extFields, List<Map<String, Object>> exts) {
        return new ParamExt(entityClass, extFields, exts);
    }

    private ParamExt(Class<?> entityClass, List<String> extFields) {
        Assert.notNull(entityClass, "Parameter entityClass is required");
        // A null extFields fails this assertion with an IllegalArgumentException.
        Assert.isTrue(extFields != null, "Parameter extFields is required");
        this.entityClass = entityClass;
        this.extFields = extFields;
    }

    private ParamExt(Class<?> entityClass, List<String> extFields, Map<String, Object> ext) {
        Assert.notNull(entityClass, "Parameter entityClass is required");
        // This assertion lets ext be null only when extFields is given, so the keySet call below
        // never sees a null ext.
        Assert.isTrue(ext != null || extFields != null, "Parameter ext or extFields is required");
        this.entityClass = entityClass;
        this.ext = ext;
        this.extFields = extFields;
        if (this.extFields == null) {
            // The keys are copied in the map's iteration order, so a map with keys a and b gives
            // [a, b].
            this.extFields = Lists.newArrayList(ext.keySet());
        }
    }

    private ParamExt(Class<?> entityClass, List<String> extFields, List<Map<String, Object>> exts) {
        Assert.notNull(entityClass, "Parameter entityClass is required");
        Assert.isTrue(exts != null || extFields != null, "Parameter exts or extFields is required");
        this.entityClass = entityClass;
        this.exts = exts;
        this.extFields = extFields;
        if (this.extFields == null) {
            // collect the keys of all ext maps
            Set<String> keys = new LinkedHashSet<>();
            for (Map<String, Object> item : exts) {
                // Null maps in the list are skipped rather than failing.
                if (item != null) {
                    keys.addAll(item.keySet());
                }
            }
            this.extFields = Lists.newArrayList(keys);
        }
    }

    public Class<?> getEntityClass() {
        return entityClass;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public List<Map<String, Object>> getExts() {
        return exts;
    }

    public List<String> getExtFields() {
        return extFields;
    }
}
