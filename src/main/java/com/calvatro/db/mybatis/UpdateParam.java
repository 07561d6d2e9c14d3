/*
 * Update parameter built from an entity. The constructor runs beforeUpdate on IBaseEntity entities
 * and takes the update fields from the entity's getUpdateFields, or else all database field names.
 * It optionally drops fields whose values are null and reads their values into a list parallel to
 * the fields. Later calls can narrow or reset the fields, override single values, add filters and
 * version checks from the entity's values, and merge extension fields.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.mybatis.ext.IExtensibleParam;
import com.calvatro.db.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.springframework.util.Assert;

public class UpdateParam extends AbstractUpdateParam<UpdateParam> implements IExtensibleParam{
	private Object entity;//更新时使用的实体对象

	/**
	 * Index i of fields pairs with index i of values.
	 */
	protected List<String> fields;//待更新的字段,若构造方法skipNullFields=true则只包含非空字段
	protected List<Object> values;
	protected boolean skipNullFields;

	public UpdateParam(Object entity) {
		this(entity, false);
	}

	/**
	 *
	 * @param entity
	 * @param skipNullFields 是否忽略空字段,无需更新空字段
	 */
	public UpdateParam(Object entity, boolean skipNullFields) {
		// The entity's runtime class is used, so a null entity fails here.
		this(entity.getClass(), entity, skipNullFields);
	}
	
	public UpdateParam(Class<?> entityClass, Object entity, boolean skipNullFields) {
		// init runs first so beforeUpdate has changed the entity before its values are read, and
		// so the entity class is set for the field-name lookup.
		init(entityClass, entity);
		initUpdateFields(entity, skipNullFields);
		// Assigned after the fields are chosen, which receive the flag as an argument; later
		// update and withUpdateFields calls read this field.
		this.skipNullFields =skipNullFields;
	}
	
	protected UpdateParam() {

	}

	protected void init(Class<?> entityClass, Object entity) {
		this.entity = entity;
		super.setEntityClass(entityClass);
		if(entity instanceof IBaseEntity) {
			((IBaseEntity) entity).beforeUpdate();
		}
	}

	@Override
	public IExtensibleParam doEntityExt(List<String> extFields) {
		// An entity with an ext map is wrapped by UpdateExtParam; a null map returns this
		// unchanged; other entities get the extension fields added as plain fields read from the
		// entity.
		if(entity instanceof IEntityExt) {
			Map<String, Object> ext = ((IEntityExt)entity).getExt();
			if(ext!=null)
			  return doExt(ext, extFields);
		} else {
			doExtFields(extFields);
		}
		return this;
	}

	@Override
	public IExtensibleParam doExt(Map<String, Object> ext, List<String> extFields) {
		return UpdateExtParam.ofParam(this, ext, extFields);
	}

	private void doExtFields(List<String> extFields) {
		if (extFields!=null && extFields.size()>0) {
			for (String extField : extFields) {
				// Only fields not already present are appended; setUpdateFields then rereads every
				// value from the entity, replacing values set earlier through update.
				if (!fields.contains(extField)) {
					fields.add(extField);
				}
			}
			setUpdateFields(fields);
		}
	}

	/**
	 * 排除字段更新
	 * @param ignoreFields
	 * @return
	 */
	public UpdateParam excludeFields(String... ignoreFields) {
		Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");
		List<String> excludes = Arrays.asList(ignoreFields);
		// removeAll builds a new list in the original order: fields [a, b, c] minus b gives [a,
		// c], with values reread from the entity.
		List<String> remains = ListUtils.removeAll(this.fields, excludes);
		setUpdateFields(remains);
		return this;
	}
	
	/**
	 * 重设更新字段
	 * @param field
	 * @return
	 */
	public UpdateParam withUpdateFields(String... field){
		Assert.notEmpty(field, "Parameter field is required");
		// Replaces the field list entirely; with skipNullFields, fields whose entity value is null
		// are dropped.
		setUpdateFields(getFields(field,skipNullFields));
		return this;
	}

	/**
	 * 设置字段的更新值
	 * @param field
	 * @param value
	 * @return
	 */
	public UpdateParam update(String field, Object value) {
		if(value==null && skipNullFields) {
			return this;
		}
		if (fields == null) {
			fields = new ArrayList<>();
			values = new ArrayList<>();
		}
		// An existing field has its value replaced in place; a new one is appended, e.g. fields
		// [a] plus update("b",1) gives [a, b].
		int index = fields.indexOf(field);
		if (index != -1) {
			values.set(index, value);
		} else {
			fields.add(field);
			values.add(value);
		}
		// Removes any entry held for this field in the inherited sqlValues.
		if (this.sqlValues != null) {
			this.sqlValues.remove(field);
		}
		return this;
	}

	public List<String> getFields() {
		return fields;
	}

	public List<Object> getValues() {
		return values;
	}

	public Object getEntity() {
		return entity;
	}

	public UpdateParam eqField(String field) {
		// These filters compare against the entity's current value, not one set through update:
		// after update("name","new"), eqField("name") still filters on the entity's name.
		return super.addFilter(Filter.eq(field, getValue(field)));
	}

	public UpdateParam neqField(String field) {
        return super.addFilter(Filter.neq(field, getValue(field)));
	}

	public UpdateParam gtField(String field) {
        return super.addFilter(Filter.gt(field, getValue(field)));
	}

	public UpdateParam ltField(String field) {
        return super.addFilter(Filter.lt(field, getValue(field)));
	}

	public UpdateParam gteField(String field) {
        return super.addFilter(Filter.gte(field, getValue(field)));
	}

	public UpdateParam lteField(String field) {
        return super.addFilter(Filter.lte(field, getValue(field)));
	}

	public UpdateParam likeAllField(String field) {
        return super.addFilter(Filter.likeAll(field, getValue(field)));
	}

	/**
	 * Maps to likeSuffix, the same as likeSuffixField; likeRightField below likewise matches
	 * likePrefixField.
	 */
	@Deprecated
	public UpdateParam likeLeftField(String field) {
        return super.addFilter(Filter.likeSuffix(field, getValue(field)));
	}

	@Deprecated
	public UpdateParam likeRightField(String field) {
        return super.addFilter(Filter.likePrefix(field, getValue(field)));
	}

	public UpdateParam likePrefixField(String field) {
        return super.addFilter(Filter.likePrefix(field, getValue(field)));
	}

	public UpdateParam likeSuffixField(String field) {
        return super.addFilter(Filter.likeSuffix(field, getValue(field)));
	}

	public UpdateParam notLikeField(String field) {
        return super.addFilter(Filter.notLike(field, getValue(field)));
	}

	public UpdateParam notLikeAllField(String field) {
        return super.addFilter(Filter.notLikeAll(field, getValue(field)));
	}

	public UpdateParam withVersionField(String versionField) {
		// The version value is read from the entity.
		super.withVersion(versionField, getValue(versionField));
		return this;
	}
	
	public UpdateParam withVersionField(String versionField, boolean skipOnNull) {
		super.withVersion(versionField, getValue(versionField), skipOnNull);
		return this;
	}

	protected void initUpdateFields(Object entity, boolean skipNullFields) {
		String[] updateFields = null;
		if (entity instanceof IBaseEntity) {
			updateFields = ((IBaseEntity)entity).getUpdateFields();
		}
		// Without entity-specified fields, all database field names of the entity class are used.
		if (updateFields == null) {
			updateFields = QueryHelper.getDBFieldNames(super.getEntityClass(), null);
		}
		setUpdateFields(getFields(updateFields,skipNullFields));

	}
	
	protected void setUpdateFields(List<String> fields){
		this.fields = fields;
		this.values = Lists.newArrayList();
		for(String field : fields){
			this.values.add(getValue(field));
		}
	}
	
	protected List<String> getFields(String[] fields,boolean skipNullFields) {
		if (skipNullFields) {
			// Example: fields [id, name, age] with name null and skipping on gives [id, age].
			List<String> fieldList = new ArrayList<String>(fields.length);
			for (String field: fields) {
				Object val = getValue(field);
				if (val != null) {
					fieldList.add(field);
				}
			}
			return fieldList;
		} else {
			// Copied into an ArrayList because Arrays.asList is fixed-size and doExtFields later
			// appends to this list.
			return new ArrayList<String>(Arrays.asList(fields));
		}
	}


	protected Object getValue(String field) {
		return MybatisHelper.getFieldValue(entity, field);
	}

	@Override
	protected Object getArgFieldValue(String field, String argField) {
		// #{argField} expressions resolve from the entity, ignoring values set through update.
		return MybatisHelper.getFieldValue(entity, argField);
	}

	
}
