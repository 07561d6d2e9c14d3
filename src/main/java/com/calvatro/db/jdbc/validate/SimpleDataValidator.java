/*
 * Checks entities against the target table's column metadata read over JDBC. validate maps the
 * first entity's class to a table, then reads each column's type, size, decimal digits and
 * nullability. It keeps only columns that map to a declared field, and to a requested field when a
 * list is given, then runs doValidate on each entity in turn. doValidate reads each field through
 * its getter and applies a not-null check, then a size check chosen by column type. The first
 * failure stops the loop and is rethrown with the entity's 1-based position.
 */
package com.calvatro.db.jdbc.validate;

import com.google.common.collect.Sets;
import com.calvatro.db.dao.MapperProvider;
import com.calvatro.util.exception.validate.DataValidateException;
import com.calvatro.util.exception.validate.Validators;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.value.ValueUtils;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SimpleDataValidator implements DataValidator {
	@Override
	public void validate(Object[] entities, String[] fields, Connection conn, MapperProvider mapperProvider, boolean add)
			throws SQLException, DataValidateException {
		if (entities == null || entities.length == 0) {
			return;
		}
		// Only the first entity's class decides the table and the fields checked for the whole
		// batch.
		Class<?> entityClass = entities[0].getClass();
		String table = mapperProvider.getTableMapper().entity2TableName(entityClass);
		String username = conn.getMetaData().getUserName();
		// The connection's user name serves as the schema pattern, and the table name is
		// upper-cased before the lookup.
		ResultSet rs = conn.getMetaData().getColumns(null, username, table.toUpperCase(), null);
		List<ColumnInfo> columnInfos = new LinkedList<>();
		// A null field list means every mapped column is checked.
		Set<String> fieldSet = (fields != null ? Sets.newHashSet(fields) : null);
		while (rs.next()) {
			String columnName = rs.getString("COLUMN_NAME");
			String nullable = rs.getString("IS_NULLABLE");
			String fieldName = mapperProvider.getColumnMapper().column2Field(table, columnName);
			// 自定义字段校验
			if ((fieldSet != null && !fieldSet.contains(fieldName))) {
				continue;
			}
			if (!hasField(entityClass, fieldName)) {
				continue;
			}
			ColumnInfo info = new ColumnInfo(table, fieldName, columnName, rs.getString("TYPE_NAME"),
					rs.getInt("COLUMN_SIZE"), rs.getInt("DECIMAL_DIGITS"), "YES".equals(nullable));
			columnInfos.add(info);
		}
		rs.close();

		// row starts at 1 and advances only after an entity passes, so in the catch it names the
		// failing entity.
		int row = 1;
		try {
			for (Object entity : entities) {
				doValidate(entity, columnInfos, add);
				row++;
			}
		} catch (DataValidateException e) {
			throw new RowDataValidateException(row, e);
		}
	}

	/**
	 * Any lookup failure counts as the field being absent, so that column is skipped.
	 */
	private boolean hasField(Class<?> entityClass, String fieldName) {
		try {
			Field field = ReflectUtils.getDeclaredField(entityClass, fieldName, true);
			return field != null;
		} catch (Exception e) {
			return false;
		}
	}

	protected void doValidate(Object entity, List<ColumnInfo> columnInfos, boolean add) {
		for (ColumnInfo info : columnInfos) {
			String fieldName = info.getFieldName();
			Object value = ReflectUtils.callGetMethod(entity, fieldName);

			// 1. not null
			checkNotNull(info, fieldName, value);

			// 2. length < max length
			checkMaxLength(info, fieldName, value);
		}
	}

	protected void checkNotNull(ColumnInfo info, String fieldName, Object value) {
		if (!info.isNullable()) {
			Validators.notNull(value, fieldName);
		}
	}

	protected void checkMaxLength(ColumnInfo info, String fieldName, Object value) {
		// Null values are left to the not-null check, so no size rule applies to them.
		if (value == null) {
			return;
		}
		// A column takes the first type test it matches, in this order; types that match none get
		// no size check.
		if (isStringColumn(info)) {
			checkStringMaxLength(info, fieldName, value);
		} else if (isIntColumn(info)) {
			checkIntMaxLength(info, fieldName, value);
		} else if (isDoubleColumn(info)) {
			checkDoubleMaxLength(info, fieldName, value);
		}
	}

	protected void checkStringMaxLength(ColumnInfo info, String fieldName, Object value) {
		Validators.maxLength(fieldName, info.getColumnSize(), value.toString().length());
	}

	protected void checkIntMaxLength(ColumnInfo info, String fieldName, Object value) {
		Long longValue = ValueUtils.convert(value, Long.class);
		// number或int类型最大长度
		long maxValue = (long) Math.pow(10, info.getColumnSize());
		Validators.maxLength(fieldName, maxValue, longValue);
	}

	protected void checkDoubleMaxLength(ColumnInfo info, String fieldName, Object value) {
		Double doubleValue = ValueUtils.convert(value, Double.class);
		// number或decimal类型整数部分最大长度
		long maxValue = (long) Math.pow(10, info.getColumnSize() - info.getDecimalDigits());
		// Only the integer part is compared, truncated toward zero. For example, 12345.67 against
		// size 6 with 2 decimal digits (bound 10000) reaches the check.
		if (doubleValue.longValue() > maxValue) {
			Validators.maxLength(fieldName, maxValue, doubleValue.longValue());
		}
	}

	protected boolean isStringColumn(ColumnInfo info) {
		return info.getTypeName().contains("VARCHAR") || info.getTypeName().contains("TEXT");
	}

	protected boolean isIntColumn(ColumnInfo info) {
		if (info.getTypeName().contains("INT")) {
			return true;
		}
		// A NUMBER column with no decimal digits holds whole numbers, so it takes the integer
		// rule.
		if (info.getTypeName().contains("NUMBER")) {
			return info.getDecimalDigits() == 0;
		}
		return false;
	}

	protected boolean isDoubleColumn(ColumnInfo info) {
		// NUMBER with zero decimals never gets here, because checkMaxLength tests for integers
		// first.
		if (info.getTypeName().contains("NUMBER")) {
			return info.getDecimalDigits() > 0;
		}
		return info.getTypeName().contains("DECIMAL");
	}
}
