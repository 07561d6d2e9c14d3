/*
 * Builds the parameters for inserting one entity: it picks the fields to insert, maps them to
 * columns and reads the matching values from the entity. Each change to the field list goes
 * through setInsertFields, which calls onChange and then initFields. initFields removes fields
 * that have a SQL value and rebuilds insertValues so that it stays parallel to insertFields.
 * Extension fields are either appended to the field list or handed to InsertExtParam when the
 * entity carries an ext map.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.mybatis.ext.IExtensibleParam;
import com.calvatro.db.query.QueryHelper;

import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class InsertParam extends AbstractInsertParam<InsertParam> implements IExtensibleParam {

	private Object entity;
	protected String[] insertFields;
	protected String[] insertColumns;
	/**
	 * Parallel to insertFields: index i holds the entity's value for insertFields[i].
	 */
	protected Object[] insertValues;
	
	public InsertParam(IBaseId<?> entity) {
		this(entity.getClass(), entity);
	}
	
	public InsertParam(Class<?> entityClass, Object entity) {
		init(entityClass, entity, null);
	}
	
	protected InsertParam() {
	}

	protected void init(Class<?> entityClass, Object entity, String[] insertFields) {
		this.entity = entity;

		super.setEntityClass(entityClass);
		// The entity's beforeInsert hook runs before the fields are read, so any values it sets
		// are included.
		if (entity instanceof IBaseEntity) {
            ((IBaseEntity) entity).beforeInsert();
        }
		// Field choice in order: the explicit list, then the entity's own getInsertFields, then
		// every DB field name of the class.
		if(insertFields == null) {
		    if (entity instanceof IBaseEntity) {
                insertFields = ((IBaseEntity) entity).getInsertFields();
            }
		    if(insertFields == null) {
		    	insertFields = QueryHelper.getDBFieldNames(entityClass, null);
		    }
		}
		if (insertFields != null) {
			setInsertFields(insertFields);
		}
	}

	@Override
    public IExtensibleParam doEntityExt(List<String> extFields) {
		if(entity instanceof IEntityExt) {
			Map<String, Object> ext = ((IEntityExt) entity).getExt();
			if(ext != null) {
				// An IEntityExt with a null ext map falls through and returns this unchanged.
				return doExt(ext, extFields);
			}
		} else {
			doExtFields(extFields);
		}
		return this;
	}
	
	@Override
    public IExtensibleParam doExt(Map<String, Object> ext, List<String> extFields) {
		return InsertExtParam.ofParam(this, ext, extFields);
	}
	
	private void doExtFields(List<String> extFields) {
		if(extFields != null && extFields.size() > 0) {
			// Appends only the ext fields not already present, keeping the existing order, e.g.
			// [a,b] plus [b,c] gives [a,b,c].
			List<String> fields = Lists.newArrayList(insertFields);
			for(String extField : extFields) {
				if(!fields.contains(extField)) {
					fields.add(extField);
				}
			}
			setInsertFields(fields.toArray(new String[0]));
		}
	}

	public Object getEntity() {
		return entity;
	}
	
	public InsertParam excludeFields(String... ignoreFields) {
		Assert.notEmpty(ignoreFields, "Parameter ignoreFields is required");
		setInsertFields(QueryHelper.getDBFieldNames(super.getEntityClass(), null, ignoreFields));
		return this;
	}

	public InsertParam withInsertFields(String... field) {
		Assert.notEmpty(field, "Parameter field is required");
		setInsertFields(field);
		return this;
	}

	public String getInsertColumns() {
		// Recomputes the columns on every call from the current insertFields.
		insertColumns = MybatisHelper.fields2Columns(namespace, getEntityClass(), insertFields);
		return StringUtils.arrayToCommaDelimitedString(insertColumns);
	}

	public Object[] getInsertValues() {
		return insertValues;
	}

	protected void initFields() {
        // Fields that have a SQL value are removed from insertFields itself, not only from the
        // values, so they stay out of later column lists too.
        if (sqlValues != null && !sqlValues.isEmpty()) {
            List<String> list = Lists.newArrayList(insertFields);
            list.removeAll(sqlValues.keySet());
            insertFields = list.toArray(new String[0]);
        }
		insertValues = new Object[insertFields.length];
		for(int i = 0; i < insertFields.length; i++) {
			String field = insertFields[i];
			insertValues[i] = MybatisHelper.getFieldValue(entity, field);
		}
	}
	
	protected void setInsertFields(String[] fields) {
		this.insertFields = fields;
		onChange();
	}

    @Override
    protected void onChange() {
        initFields();
    }
    
    @Override
    protected Object getArgFieldValue(String field, String argField) {
        // Reads argField from the entity; the field argument is not used.
        return MybatisHelper.getFieldValue(entity, argField);
    }
}
