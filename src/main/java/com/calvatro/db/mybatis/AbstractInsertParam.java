/*
 * Holds per-field SQL value expressions for an insert, bound to an entity class and a namespace
 * that together determine the table name.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Maps;
import com.calvatro.db.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 带命名空间的插入参数基类
 */
public abstract class AbstractInsertParam<E> implements IEntityParam, INamespaceAware, IExecuteAware {
	private Class<?> entityClass;
	protected Map<String, SqlValue> sqlValues;
	protected String namespace;

	@Override
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	@Override
	public String getTable() {
		return MybatisHelper.getTable(namespace, entityClass);
	}

	@Override
	public Class<?> getEntityClass() {
		return entityClass;
	}

	@Override
	public String getEntityClassName() {
		return entityClass.getName();
	}

	/**
	 * Builds the SqlValue in two passes. First, ${name} placeholders are replaced by the mapped
	 * column names. Then the text is split at #{name} placeholders: in text order, each literal
	 * piece goes to sql and each name goes to arg through getArgFieldValue. A later call for the
	 * same field replaces the earlier value, and onChange runs after the map is updated.
	 */
	@SuppressWarnings("unchecked")
	public E addSqlValue(String field, String sqlValue) {
		if (this.sqlValues == null) {
			// Created lazily, so getSqlValues returns null until the first call.
			this.sqlValues = new HashMap<>(2);
		}
		SqlValue value = new SqlValue();
		Set<String> fields = Strings.getPlaceHolders(sqlValue);
		if(!fields.isEmpty()){
			Map<String,String> placeHolders = Maps.newHashMapWithExpectedSize(fields.size());
			for (String f : fields) {
				placeHolders.put(f,MybatisHelper.field2Column(namespace, getEntityClass(),f));
			}
			sqlValue = Strings.replace(sqlValue, placeHolders);
		}

		// 对sqlValue进行解析
		Strings.parsePlaceHolders(sqlValue, "#{", "}",
				f -> value.arg(getArgFieldValue(field, f)), s -> value.sql(s));
		this.sqlValues.put(field, value);
		// 这里作为通知点，由子类实现
		onChange();
		return (E) this;
	}

	public Map<String, SqlValue> getSqlValues() {
		return sqlValues;
	}

	@Override
	public void setEntityClass(Class<?> entityClass) {
		this.entityClass = entityClass;
	}

	// 子类可以实现这个方法，以便在add时可以触发一些逻辑
	protected abstract void onChange();

	// 子类实现：根据字段和占位符取得参数值
	protected abstract Object getArgFieldValue(String field, String placeHolder);
}
