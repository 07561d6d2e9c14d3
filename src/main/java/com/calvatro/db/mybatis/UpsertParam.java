/*
 * Builds the parameters for an insert that falls back to an update, all taken from one entity
 * object. The insert side is held as parallel field and value arrays. The update side gives each
 * field either a bound value or an SQL expression. Construction runs the entity's beforeInsert and
 * beforeUpdate hooks. It takes insert and update fields from the entity, or else from all of its
 * database fields, and by default sets each update field to the value the insert tried to write.
 * Changing the insert fields re-reads their values through initFields.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.db.Strings;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class UpsertParam extends AbstractInsertParam<UpsertParam> {
	private Object entity;

	/**
	 * insertValues[i] holds the entity's value for insertFields[i]; insertColumns is filled only
	 * when getInsertColumns runs.
	 */
	protected String[] insertFields;
	protected String[] insertColumns;
	protected Object[] insertValues;

	/**
	 * updateFields and updateValues stay index-aligned and are null until update() first runs; a
	 * field sits either here or in updateSqlValues, never in both.
	 */
	protected List<String> updateFields;
	protected List<Object> updateValues;
	protected Map<String, SqlValue> updateSqlValues;

	protected boolean skipNullFields;

	public UpsertParam(IBaseId<?> entity) {
		this(entity, false);
    }

	public UpsertParam(IBaseId<?> entity, boolean skipNullFields){
		this(entity.getClass(), entity, skipNullFields);
	}

	public UpsertParam(Class<?> entityClass, Object entity, boolean skipNullFields){
		init(entityClass,  entity, null);
		initUpdateFields(entity, skipNullFields);
		// Assigned after initUpdateFields, which is why the constructor passes its argument on
		// directly; later update() and withUpdateFields calls read this field.
		this.skipNullFields = skipNullFields;
	}

	public Object getEntity() {
		return entity;
	}

	public Map<String, SqlValue> getUpdateSqlValues() {
		return updateSqlValues;
	}

	public List<String> getUpdateFields() {
		return updateFields;
	}

	public List<Object> getUpdateValues() {
		return updateValues;
	}

	public String getInsertColumns() {
		// Columns are mapped afresh on each call, so they follow insertFields as later
		// with/exclude calls leave it.
		insertColumns = MybatisHelper.fields2Columns(namespace, getEntityClass(), insertFields);
		return StringUtils.arrayToCommaDelimitedString(insertColumns);
	}

	public Object[] getInsertValues() {
		return insertValues;
	}

	public UpsertParam withInsertFields(String... field) {
		Assert.notEmpty(field, "Parameter field is required");
		setInsertFields(field);
		return this;
	}

	public UpsertParam excludeInsertFields(String... ignoreFields) {
		Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");

		setInsertFields(QueryHelper.getDBFieldNames(super.getEntityClass(), null, ignoreFields));
		return this;
	}

	public UpsertParam withUpdateFields(String...field){
		Assert.notEmpty(field, "Parameter field is required");

		// Rebuilds the SQL-expression map with only these fields, each set to values(field);
		// values given through update() stay unless a field is named here.
		setUpdateFields(getFields(field, skipNullFields));
		return this;
	}

	public UpsertParam excludeUpdateFields(String...ignoreFields){
		Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");

		List<String> excludes = Arrays.asList(ignoreFields);
		// Only SQL-expression entries are removed; fields set through update() keep their values.
		updateSqlValues.keySet().removeAll(excludes);

		return this;
	}

	public UpsertParam update(String field, Object value){
		// A null under skipNullFields is ignored, so any earlier setting for the field remains.
		if (value == null && skipNullFields){
			return this;
		}

		if (updateFields == null) {
			updateFields    = new ArrayList<>();
			updateValues    = new ArrayList<>();
		}
		// An existing field keeps its position and only its value changes, keeping both lists
		// aligned.
		int index = updateFields.indexOf(field);
		if (index != -1){
			updateValues.set(index, value);
		}
		else{
			updateFields.add(field);
			updateValues.add(value);
		}

		if (updateSqlValues != null) {
			// Dropping the field's SQL expression makes this bound value the one that applies.
			updateSqlValues.remove(field);
		}

		return this;
	}

	public UpsertParam updateSqlValue(String field, String sqlValue){
		if (updateFields != null){
			int index = updateFields.indexOf(field);
			if (index != -1){
				// The same index is removed from both lists so they stay aligned.
				updateFields.remove(index);
				if (updateValues != null){
					updateValues.remove(index);
				}
			}
		}

		if (updateSqlValues == null) {
			updateSqlValues = new HashMap<>(2);
		}
		SqlValue value = new SqlValue();

		// Example: for "values(${name})" the ${name} placeholder becomes the column mapped for
		// name, giving values(<that column>).
		Set<String> fields = Strings.getPlaceHolders(sqlValue);
		if (!fields.isEmpty()){
			Map<String, String> placeHolders = Maps.newHashMapWithExpectedSize(fields.size());
			for (String f: fields) {
				placeHolders.put(f, MybatisHelper.field2Column(namespace, getEntityClass(), f));
			}
			sqlValue = Strings.replace(sqlValue, placeHolders);
		}
		// Each #{x} placeholder adds the entity's x value as an argument, and the text around it
		// is added as SQL.
		Strings.parsePlaceHolders(sqlValue, "#{", "}", argField -> value.arg(getArgFieldValue(field, argField)), s -> value.sql(s));

		updateSqlValues.put(field, value);

		return this;
	}

	protected void initFields() {
		// Fields with an entry in sqlValues are removed from insertFields itself, so the removal
		// lasts.
		if (sqlValues != null && !sqlValues.isEmpty()){
			List<String> list = Lists.newArrayList(insertFields);
			list.removeAll(sqlValues.keySet());

			insertFields = list.toArray(new String[0]);
		}

		// Values are read from the entity now; later changes to it are seen only when the insert
		// fields are set again.
		insertValues = new Object[insertFields.length];
		for (int i = 0; i < insertFields.length; ++i){
			insertValues[i] = MybatisHelper.getFieldValue(entity, insertFields[i]);
		}
	}

	protected void setInsertFields(String[] fields) {
		insertFields = fields;
		onChange();
	}

	@Override
	protected void onChange() {
		initFields();
	}

	protected void init(Class<?> entityClass, Object entity, String[] insertFields) {
		this.entity = entity;
		super.setEntityClass(entityClass);

		// beforeInsert runs before any insert field or value is read from the entity.
		if (entity instanceof IBaseEntity) {
			((IBaseEntity) entity).beforeInsert();
		}

		if (insertFields == null) {
			if (entity instanceof IBaseEntity) {
				insertFields = ((IBaseEntity) entity).getInsertFields();
			}
			if (insertFields == null) {
				insertFields = QueryHelper.getDBFieldNames(entityClass, null);
			}
		}

		if (insertFields != null) {
			setInsertFields(insertFields);
		}
	}

	protected void initUpdateFields(Object entity, boolean skipNullFields) {
		String[] updateFields = null;
		// getUpdateFields is read before beforeUpdate runs, but the null filter in getFields sees
		// the values after it.
		if (entity instanceof IBaseEntity) {
			updateFields = ((IBaseEntity) entity).getUpdateFields();
		}
		if (entity instanceof IBaseEntity) {
			((IBaseEntity) entity).beforeUpdate();
		}
		if (updateFields == null){
			updateFields = QueryHelper.getDBFieldNames(super.getEntityClass(), null);
		}

		setUpdateFields(getFields(updateFields, skipNullFields));
	}

	// On a duplicate key, each field is set to the value that the insert tried to write; the
	// fields' entries replace those held before
	protected void setUpdateFields(List<String> fields) {
		updateSqlValues = null;
		for (String field : fields) {
			updateSqlValue(field, "values(${" + field + "})");
		}
	}

	protected List<String> getFields(String[] fields, boolean skipNullFields) {
		if (skipNullFields) {
			List<String> flist = new ArrayList<>(fields.length);

			for (String field : fields) {
				// Fields keep their given order; with skipNullFields, those whose current entity
				// value is null are dropped.
				Object val = getValue(field);
				if (val != null) {
					flist.add(field);
				}
			}

			return flist;
		} else {
			return new ArrayList<>(Arrays.asList(fields));
		}
	}

	protected Object getValue(String field) {
		return MybatisHelper.getFieldValue(getEntity(), field);
	}

	@Override
	protected Object getArgFieldValue(String field, String argField) {
		return MybatisHelper.getFieldValue(getEntity(), argField);
	}
}
