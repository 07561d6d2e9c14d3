/*
 * Holds delete parameters for one entity class, whose table and column names are looked up through
 * MybatisHelper.
 */
package com.calvatro.db.mybatis;

public class DeleteParam extends AbstractFilterParam<DeleteParam> {

	private String table;
	private Class<?> entityClass;

	public DeleteParam(Class<?> clazz) {
		this.entityClass = clazz;
		// Looked up once here, so getTable returns this stored name.
		table = MybatisHelper.getTable(namespace, clazz);
	}

	// columns without prefix
	protected String toColumn(String left) {
		return MybatisHelper.field2Column(namespace, entityClass, left);
	}

	@Override
	public String getTable() {
		return table;
	}
}
