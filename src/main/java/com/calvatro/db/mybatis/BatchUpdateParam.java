/*
 * Builds a batch update over an array of entities, keeping the field names to set, the filters
 * that pick each row and the SqlValues that set a column from a SQL expression. For each entity,
 * getUpdateColumns yields the columns to set and leaves their values in updateValues.
 * getEntityFilters clones the filters with that entity's own values. getValues flattens the update
 * values, the SqlValue args and the filter values into one array per entity. BatchFilter carries
 * entity field names rather than fixed values, so each entity supplies its own comparison value.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.ext.IBatchExtensibleParam;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.springframework.util.Assert;

public class BatchUpdateParam extends AbstractUpdateParam<BatchUpdateParam> implements IBatchExtensibleParam {

	private Object[] entities;

	/**
	 * The field names to set. setUpdateFields replaces them as a whole and rebuilds nothing.
	 */
	private List<String> updateFields;

	/**
	 * Holds the values of the columns chosen by the last getUpdateColumns call, in the same order.
	 * This is shared state, so it belongs to whichever entity was passed last.
	 */
	private List<Object> updateValues;

	/**
	 * When true, getUpdateColumns leaves out fields whose value is null for that entity, so
	 * different entities may set different columns.
	 */
	private boolean skipNullFields;

	private Map<String, List<String>> argFieldMap;

	public static List<String> getEntityUpdateColumns(BatchUpdateParam param, Object entity) {
		// As a side effect this also resets updateValues and sqlValues on param, so read
		// getUpdateValues only after this call for the same entity.
		return param.getUpdateColumns(entity);
	}

	public static List<Filter> getEntityFilters(BatchUpdateParam param, Object entity, List<Filter> filters) {
		// Null filters give null rather than an empty list.
		if (filters == null) {
			return null;
		}
		List<Filter> rslt = Lists.newArrayList();
		for (Filter filter : filters) {
			Object value = null;
			// Logic filters are kept as the same object. Every other filter is cloned, so the
			// shared filter list keeps its field-name right side for the next entity.
			if (!filter.isLogic()) {
				if (filter instanceof BatchFilter) {
					BatchFilter batchFilter = (BatchFilter) filter;
					value = batchFilter.getValue(entity);
				} else {
					value = filter.getRight();
				}
				Filter clone = Filter.clone(filter);
				clone.setRight(value);
				// A clone is kept only if param.checkFilter accepts it, so a filter can drop out
				// for one entity and stay for another.
				if (param.checkFilter(clone)) {
					rslt.add(clone);
				}
			} else {
				rslt.add(filter);
			}
		}
		return rslt;
	}

	public <T> BatchUpdateParam(Collection<T> entities) {
		this(entities.toArray(new Object[entities.size()]));
	}

	public <T> BatchUpdateParam(Collection<T> entities, boolean skipNullFields) {
		this(entities.toArray(new Object[entities.size()]), skipNullFields);
	}

	public <T> BatchUpdateParam(T[] entities) {
		this(entities, false);
	}

	public <T> BatchUpdateParam(T[] entities, boolean skipNullFields) {
		this(null, entities, skipNullFields);
	}

	public <T> BatchUpdateParam(Class<?> entityClass, T[] entities, boolean skipNullFields) {
		Assert.notEmpty(entities, "entities cannot be empty");
		init(entities, entityClass, skipNullFields);
		// init runs first because initUpdateFields reads the entity class that init sets.
		initUpdateFields(entities[0]);
	}

	protected BatchUpdateParam() {
	}

	protected void init(Object[] entities, Class<?> entityClass, boolean skipNullFields) {
		Assert.notEmpty(entities, "entities cannot be empty");
		this.entities = entities;
		this.skipNullFields = skipNullFields;
		Object first = entities[0];
		if (entityClass != null) {
			super.setEntityClass(entityClass);
		} else {
			super.setEntityClass(first.getClass());
		}
		// Only the first entity is checked. When it is an IBaseEntity, every entity is cast and
		// its beforeUpdate runs, so a mixed array throws ClassCastException.
		if (first instanceof IBaseEntity) {
			for (Object entity : entities) {
				((IBaseEntity) entity).beforeUpdate();
			}
		}
	}

	protected <T> void initUpdateFields(T first) {
		String[] updateFields = null;
		if (first instanceof IBaseEntity) {
			updateFields = ((IBaseEntity) first).getUpdateFields();
		}
		if (updateFields == null) {
			updateFields = QueryHelper.getDBFieldNames(super.getEntityClass(), null);
		}
		// withUpdateFields asserts a non-empty array, so an entity class with no DB field names
		// fails here.
		withUpdateFields(updateFields);
	}

	@Override
	public IBatchExtensibleParam doEntityExt(List<String> extFields) {
		if (entities[0] instanceof IEntityExt) {
			List<Map<String, Object>> exts = Lists.newArrayListWithExpectedSize(entities.length);
			for (Object entity : entities) {
				exts.add(((IEntityExt) entity).getExt());
			}
			return BatchUpdateExtParam.ofParam(this, exts, extFields);
		}

		doExtFields(extFields);
		return this;
	}

	@Override
	public IBatchExtensibleParam doExt(List<Map<String, Object>> exts, List<String> extFields) {
		return BatchUpdateExtParam.ofParam(this, exts, extFields);
	}

	private void doExtFields(List<String> extFields) {
		// Appends ext fields not already listed and keeps the order: [name] plus [name, memo]
		// gives [name, memo].
		if (extFields != null && extFields.size() > 0) {
			List<String> fields = Lists.newArrayList(updateFields);
			for (String extField : extFields) {
				if (!fields.contains(extField)) {
					fields.add(extField);
				}
			}
			setUpdateFields(fields);
		}
	}

	public Object[] getEntities() {
		return this.entities;
	}

	/**
	 * Builds one flat argument array per entity in three stages: update field values, then the arg
	 * values of each SqlValue, then filter values. For example, updateFields [name, ver], a
	 * SqlValue on ver with arg field ver, and an eqField("id") filter give each entity the row
	 * [name, ver, id], all read from that entity.
	 */
	public Object[] getValues() {
		List<Object[]> result = new ArrayList<>();

		for (Object entity : entities) {
			List<Object> values = Lists.newArrayList();
			Object value;
			String field;
			Map<String, SqlValue> sqlValues = getSqlValues();
			//update
			for (String updateField : updateFields) {
				//忽略sqlValues
				if (sqlValues != null && sqlValues.containsKey(updateField)) {
					continue;
				}
				field = updateField;
				value = getEntityValue(entity, field);
				values.add(value);
			}
			//sqlValues
			if (sqlValues != null) {
				for (Map.Entry<String, SqlValue> entry : sqlValues.entrySet()) {
					// A SqlValue with no recorded arg fields adds nothing. For the others, each
					// arg part adds the entity's value of the arg field at the same position.
					List<String> list = argFieldMap != null ? argFieldMap.get(entry.getKey()) : Collections.emptyList();
					if (CollectionUtils.isNotEmpty(list)) {
						SqlValue sqlValue = entry.getValue();
						int index = 0;
						for (SqlValue.Part part : sqlValue.getList()) {
							if (part.isArg()) {
								values.add(MybatisHelper.getFieldValue(entity, list.get(index++)));
							}
						}
					}
				}
			}
			//filter
			for (Filter filter : filters) {
				// Logic filters and NULL or NOTNULL tests take no value, so they add nothing to
				// the row.
				if (!filter.isLogic() && filter.getOperator() != Filter.Operator.NOTNULL
						&& filter.getOperator() != Filter.Operator.NULL) {
					if (filter instanceof BatchFilter) {
						BatchFilter batchFilter = (BatchFilter) filter;
						value = batchFilter.getValue(entity);
					} else if (filter.getIsSqlValue()) {
						List<Object> sqlArgs = new ArrayList<>();
						for (SqlValue.Part part : filter.getSqlValue().getList()) {
							if (part.isArg()) {
								sqlArgs.add(part.getSql());
							}
						}
						value = sqlArgs.toArray();
					} else {
						value = filter.getRight();
					}
					if (value != null) {
						// Array values are spread into the row, so a BT BatchFilter adds two
						// entries. A null value still adds one null entry so later positions stay
						// in place.
						if (value.getClass().isArray()) {
							Object[] array = (Object[]) value;
							values.addAll(Arrays.asList(array));
						} else {
							values.add(value);
						}
					} else {
						values.add(null);
					}
				}
			}
			result.add(values.toArray(new Object[values.size()]));
		}
		return result.toArray();
	}

	public List<String> getUpdateColumns(Object entity) {
		// updateValues is replaced on each call, which discards the values of the previous entity.
		updateValues = Lists.newArrayList();
		List<String> updateColumns = Lists.newArrayList();
		Object value;
		Map<String, SqlValue> sqlValues = getSqlValues();
		for (String updateField : updateFields) {
			//忽略sqlValues
			if (sqlValues != null && sqlValues.containsKey(updateField)) {
				continue;
			}
			value = MybatisHelper.getFieldValue(entity, updateField);
			// A null value is skipped only when skipNullFields is set; otherwise the column is set
			// to null.
			if (value == null && this.skipNullFields) {
				continue;
			}
			// Column and value are added together, so index i of updateColumns matches index i of
			// updateValues.
			updateColumns.add(MybatisHelper.field2Column(namespace, super.getEntityClass(), updateField));
			updateValues.add(value);
		}
		//sqlValues
		if (sqlValues != null) {
			//clone
			Map<String, SqlValue> newSqlValues = Maps.newHashMap(sqlValues);
			// The copy holds the same SqlValue objects as the original map, so replace below is
			// called on objects the copy also holds, and each call writes the current entity's arg
			// values into them.
			for (Map.Entry<String, SqlValue> entry : sqlValues.entrySet()) {
				List<String> list = argFieldMap != null ? argFieldMap.get(entry.getKey()) : Collections.emptyList();
				if (CollectionUtils.isNotEmpty(list)) {
					SqlValue sqlValue = entry.getValue();
					int index = 0;
					for (SqlValue.Part part : sqlValue.getList()) {
						if (part.isArg()) {
							//直接替换部分
							sqlValue.replace(part, SqlValue.argPart(MybatisHelper.getFieldValue(entity, list.get(index++))));
						}
					}
				}
			}
			// The copy becomes the param's sqlValues, so the next getSqlValues call returns those
			// same SqlValue objects.
			this.sqlValues = newSqlValues;
		}

		return updateColumns;
	}

	public List<Object> getUpdateValues() {
		return updateValues;
	}

	public boolean isSkipNullFields() {
		return skipNullFields;
	}

	public BatchUpdateParam withUpdateFields(String... field) {
		Assert.notEmpty(field, "Parameter field is required");
		// Arrays.asList gives a fixed-size list. excludeFields and doExtFields build new lists
		// rather than changing it.
		setUpdateFields(Arrays.asList(field));
		return this;
	}

	public BatchUpdateParam excludeFields(String... ignoreFields) {
		Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");
		List<String> excludes = Arrays.asList(ignoreFields);
		// Keeps every field not in ignoreFields, in the existing order: [id, name, ver] without
		// name gives [id, ver].
		List<String> remains = ListUtils.removeAll(updateFields, excludes);
		setUpdateFields(remains);
		return this;
	}

	/**
	 * Compares the column of field with the same field's value from each entity. The two-argument
	 * forms take the left side and the entity field separately.
	 */
	public BatchUpdateParam eqField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.EQ, field));
	}

	public BatchUpdateParam eqField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.EQ, field));
	}

	public BatchUpdateParam neqField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.NEQ, field));
	}

	public BatchUpdateParam neqField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.NEQ, field));
	}

	public BatchUpdateParam gtField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.GT, field));
	}

	public BatchUpdateParam gtField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.GT, field));
	}

	public BatchUpdateParam ltField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.LT, field));
	}

	public BatchUpdateParam ltField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.LT, field));
	}

	public BatchUpdateParam gteField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.GTE, field));
	}

	public BatchUpdateParam gteField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.GTE, field));
	}

	public BatchUpdateParam lteField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.LTE, field));
	}

	public BatchUpdateParam lteField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.LTE, field));
	}

	/**
	 * Both comparison values are read from each entity, the first from field1 and the second from
	 * field2.
	 */
	public BatchUpdateParam btField(String left, String field1, String field2) {
		return addFilter(new BatchFilter(left, Filter.Operator.BT, field1).btField2(field2));
	}

	/**
	 * The entity value goes through both QueryHelper.likeL and likeR. The left and right variants
	 * below apply only one of them.
	 */
	public BatchUpdateParam likeField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.LIKE, field).likeLeft().likeRight());
	}

	public BatchUpdateParam likeField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.LIKE, field).likeLeft().likeRight());
	}

	public BatchUpdateParam likeLeftField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.LIKE, field).likeLeft());
	}

	public BatchUpdateParam likeLeftField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.LIKE, field).likeLeft());
	}

	public BatchUpdateParam likeRightField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.LIKE, field).likeRight());
	}

	public BatchUpdateParam likeRightField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.LIKE, field).likeRight());
	}

	public BatchUpdateParam notLikeField(String field) {
		return addFilter(new BatchFilter(field, Filter.Operator.NOTLIKE, field));
	}

	public BatchUpdateParam notLikeField(String left, String field) {
		return addFilter(new BatchFilter(left, Filter.Operator.NOTLIKE, field));
	}

	public BatchUpdateParam withVersionField(String versionField) {
		// Sets the version column to one more than its current value, counting null as 0. The row
		// is matched by an EQ BatchFilter on the entity's version value, grouped by orBracket with
		// Filter.nvl(versionField).
		updateSqlValue(versionField, "ifNull(${" + versionField + "}, 0) + 1");
		return super.orBracket(new BatchUpdateParam.BatchFilter(versionField, Filter.Operator.EQ, versionField), Filter.nvl(versionField));
	}

	public BatchUpdateParam withVersionField(String left, String versionField) {
		// Same as above, except that left names the column and the SqlValue key while versionField
		// is the entity field read for the comparison.
		updateSqlValue(left, "ifNull(${" + left + "}, 0) + 1");
		return super.orBracket(new BatchUpdateParam.BatchFilter(left, Filter.Operator.EQ, versionField), Filter.nvl(left));
	}

	protected void setUpdateFields(List<String> fields) {
		// Only assigns, since the values are read later in getValues and getUpdateColumns.
		this.updateFields = fields;
	}

	public List<String> getUpdateFields() {
		return updateFields;
	}

	protected Object getEntityValue(Object entity, String field) {
		// An overridable hook used by getValues and BatchFilter.getValue; getUpdateColumns reads
		// fields through MybatisHelper directly.
		return MybatisHelper.getFieldValue(entity, field);
	}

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
	 * This is an inner class, so it reads values through the enclosing param's getEntityValue and
	 * can only be created from a BatchUpdateParam instance.
	 */
	public class BatchFilter extends Filter {
		private String field;
		private String field2;
		private boolean isLikeL;
		private boolean isLikeR;

		public BatchFilter(String left, Filter.Operator opt, String field) {
			super(left, opt);
			this.field = field;
			// Until it is resolved per entity, the right side holds the entity field name, not a
			// value.
			this.setRight(field);
		}

		public BatchFilter likeLeft() {
			isLikeL = true;
			return this;
		}

		public BatchFilter likeRight() {
			isLikeR = true;
			return this;
		}

		public BatchFilter btField2(String field2) {
			this.field2 = field2;
			return this;
		}

		public Object getValue(Object entity) {
			Object value;
			if (this.getOperator() == Filter.Operator.BT) {
				// BT yields a two-element array of the field and field2 values, which getValues
				// spreads into two arguments.
				value = new Object[2];
				((Object[]) value)[0] = BatchUpdateParam.this.getEntityValue(entity, field);
				((Object[]) value)[1] = BatchUpdateParam.this.getEntityValue(entity, field2);
				return value;
			} else {
				value = BatchUpdateParam.this.getEntityValue(entity, field);
				// A null value is returned as it is. Otherwise the value is turned into a string
				// and passed through likeL first, then likeR, when both flags are set.
				if (this.getOperator() == Filter.Operator.LIKE && value != null) {
					if (isLikeL) {
						value = QueryHelper.likeL(value.toString());
					}
					if (isLikeR) {
						value = QueryHelper.likeR(value.toString());
					}
				}
				return value;
			}
		}

		@Override
		public String toString() {
			return getSql();
		}
	}
}
