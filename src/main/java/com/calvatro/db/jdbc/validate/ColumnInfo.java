/*
 * Holds the database metadata of one column matched to one entity field, set once in the
 * constructor and read back through getters.
 */
package com.calvatro.db.jdbc.validate;

/**
 * Column metadata of one entity field, as read from DatabaseMetaData.getColumns.
 */
public class ColumnInfo {
	private String table;
	private String fieldName;
	private String columnName;
	private String typeName;
	/**
	 * Size and scale exactly as passed to the constructor; nothing here checks their range.
	 */
	private int columnSize;
	private int decimalDigits;
	/**
	 * True when the column accepts null.
	 */
	private boolean nullable;

	public ColumnInfo(String table, String fieldName, String columnName, String typeName, int columnSize,
			int decimalDigits, boolean nullable) {
		this.table = table;
		this.fieldName = fieldName;
		this.columnName = columnName;
		this.typeName = typeName;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.nullable = nullable;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public boolean isNullable() {
		return nullable;
	}
}
