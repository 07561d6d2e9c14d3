/*
 * Holds the rows of a batch insert: an array of entities, the field names to insert and, for each
 * entity, the values of those fields in the same order. The constructors set the entity class, run
 * each IBaseEntity's beforeInsert hook and pick the insert fields. Every change to the fields goes
 * through setInsertFields, which rebuilds the value rows through onChange and init(). Fields that
 * have a SqlValue are dropped from the rows, and their arg references are only recorded, so
 * getSqlValues can fill them in per entity later.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.ext.IBatchExtensibleParam;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class BatchInsertParam extends AbstractInsertParam<BatchInsertParam> implements IBatchExtensibleParam {

	private Object[] entities;

	protected String[] insertFields;

	protected String[] insertColumns;

	protected List<Object[]> values;

	/**
	 * Maps a field that has a SqlValue to the entity field names its arg parts refer to, in the
	 * order getArgFieldValue recorded them. It stays null until the first record.
	 */
	Map<String, List<String>> argFieldMap;

	public <T> BatchInsertParam(Collection<T> entities) {
		this(entities, ArrayUtils.getComponentType(entities));
	}

	public <T> BatchInsertParam(Collection<?> entities, Class<T> entityClass) {
		Assert.notEmpty(entities, "entities cannot be empty");
		Object[] array = entities.toArray(new Object[0]);
		// init must run before initInsertFields, because setting the fields triggers init(), which
		// reads both the entities and the entity class.
		init(array, entityClass);
		initInsertFields(array[0]);
	}

	public <T> BatchInsertParam(T[] entities) {
		// With no class given, init falls back to the runtime class of the first element.
		this(entities, null);
	}

	public <T> BatchInsertParam(T[] entities, Class<?> entityClass) {
		init(entities, entityClass);
		initInsertFields(entities[0]);
	}

	protected BatchInsertParam() {
	}

	protected <T> void init(T[] entities, Class<?> entityClass) {
		Assert.notEmpty(entities, "entities cannot be empty");
		this.entities = entities;
		T first = entities[0];
		if (entityClass != null) {
			super.setEntityClass(entityClass);
		} else {
			super.setEntityClass(first.getClass());
		}
		// Only the first element is checked. When it is an IBaseEntity, every element is cast, so
		// a mixed array throws ClassCastException here.
		if (first instanceof IBaseEntity) {
			for (T entity : entities) {
				((IBaseEntity) entity).beforeInsert();
			}
		}
	}

	protected <T> void initInsertFields(T first) {
		String[] insertFields = null;
		if (first instanceof IBaseEntity) {
			insertFields = ((IBaseEntity) first).getInsertFields();
		}
		// A null from the entity means it has no field choice of its own, so every DB field name
		// of the entity class is used.
		if (insertFields == null) {
			insertFields = QueryHelper.getDBFieldNames(super.getEntityClass(), null);
		}
		setInsertFields(insertFields);
	}

	@Override
	public IBatchExtensibleParam doEntityExt(List<String> extFields) {

		// Ext maps are gathered from every entity in array order, so the n-th map belongs to the
		// n-th entity.
		if (entities[0] instanceof IEntityExt) {
			List<Map<String, Object>> exts = Lists.newArrayListWithExpectedSize(entities.length);
			for (Object entity : entities) {
				exts.add(((IEntityExt) entity).getExt());
			}
			return BatchInsertExtParam.ofParam(this, exts, extFields);
		}

		doExtFields(extFields);
		return this;
	}

	@Override
	public IBatchExtensibleParam doExt(List<Map<String, Object>> exts, List<String> extFields) {
		return BatchInsertExtParam.ofParam(this, exts, extFields);
	}

	private void doExtFields(List<String> extFields) {
		// Appends ext fields not yet present and keeps the existing order: fields [id, name] with
		// ext fields [name, memo] become [id, name, memo]. Null or empty input leaves both the
		// fields and the rows untouched.
		if (extFields != null && extFields.size() > 0) {
			List<String> fields = Lists.newArrayList(insertFields);
			for (String extField : extFields) {
				if (!fields.contains(extField)) {
					fields.add(extField);
				}
			}
			setInsertFields(fields.toArray(new String[0]));
		}
	}

	public Object[] getEntities() {
		return this.entities;
	}

	public String[] getInsertFields() {
		return insertFields;
	}

	public String getInsertColumns() {
		// The columns are recomputed from the current insert fields on each call, so they follow
		// any later change of fields. They are joined with commas and no spaces.
		insertColumns = MybatisHelper.fields2Columns(namespace, super.getEntityClass(), insertFields);
		return StringUtils.arrayToCommaDelimitedString(insertColumns);
	}

	public List<Object[]> getInsertValues() {
		return values;
	}

	public BatchInsertParam withInsertFields(String... field) {
		Assert.notEmpty(field, "Parameter field is required");
		setInsertFields(field);
		return this;
	}

	public BatchInsertParam excludeFields(String... ignoreFields) {
		Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");
		setInsertFields(QueryHelper.getDBFieldNames(super.getEntityClass(), null, ignoreFields));
		return this;
	}

	protected BatchInsertParam setInsertFields(String[] fields) {
		this.insertFields = fields;
		onChange();
		return this;
	}

	protected void init() {
		this.values = Lists.newArrayList();
		// Fields with a SqlValue are removed from insertFields itself, not only from the rows.
		// With fields [id, name, ver] and a SqlValue for ver, both the columns and each row cover
		// [id, name].
		if (sqlValues != null && !sqlValues.isEmpty()) {
			List<String> list = Lists.newArrayList(insertFields);
			list.removeAll(sqlValues.keySet());
			this.insertFields = list.toArray(new String[0]);
		}
		Object[] insertValues;
		Object fieldValue;
		// Each row is an array parallel to insertFields, read through MybatisHelper.getFieldValue
		// in field order.
		for (Object entity : entities) {
			insertValues = new Object[insertFields.length];
			for (int i = 0; i < insertFields.length; i++) {
				fieldValue = MybatisHelper.getFieldValue(entity, insertFields[i]);
				insertValues[i] = fieldValue;
			}
			values.add(insertValues);
		}
	}

	@Override
	protected void onChange() {
		init();
	}

	/**
	 * Instead of returning a value, this records argField under field, appending in call order.
	 * The null result leaves the real value to be resolved per entity by getSqlValues.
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

	/**
	 * 获取sqlValues中sqlArg参数字段
	 * @param field
	 * @return
	 */
	List<String> getArgFields(String field) {
		// Returns an empty list when nothing was recorded at all. It returns null when other
		// fields were recorded but this one was not.
		return argFieldMap != null ? argFieldMap.get(field) : Collections.emptyList();
	}

	/**
	 * 获取sqlValues中sqlArg参数值
	 * @param param
	 * @param entity
	 * @return
	 */
	public static Map<String, SqlValue> getSqlValues(BatchInsertParam param, Object entity) {
		// The n-th arg part of a field's SqlValue takes the entity's value of the n-th recorded
		// arg field, in a SqlValue of the entity's own, so param.getSqlValues() is left as it is.
		// Returns null when no sqlValues are set.
		Map<String, SqlValue> sqlValues = param.getSqlValues();
		if (sqlValues != null) {
			//clone, keeping the order of the insert columns
			Map<String, SqlValue> newSqlValues = Maps.newLinkedHashMap(sqlValues);
			for (Map.Entry<String, SqlValue> entry : sqlValues.entrySet()) {
				List<String> list = param.argFieldMap != null ? param.argFieldMap.get(entry.getKey()) : Collections.emptyList();
				if (CollectionUtils.isNotEmpty(list)) {
					SqlValue sqlValue = new SqlValue();
					int index = 0;
					// Arg parts are matched to the recorded arg fields by position. A field's
					// SqlValue with more arg parts than recorded names makes list.get throw.
					for (SqlValue.Part part : entry.getValue().getList()) {
						//替换参数部分
						sqlValue.add(part.isArg() ? SqlValue.argPart(MybatisHelper.getFieldValue(entity, list.get(index++))) : part);
					}
					newSqlValues.put(entry.getKey(), sqlValue);
				}
			}
			return newSqlValues;
		}
		return null;
	}
}
