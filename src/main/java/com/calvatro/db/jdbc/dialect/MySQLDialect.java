/*
 * MySQL dialect that builds SQL fragments by concatenation; it implements the interface directly,
 * so it supplies its own sort clause.
 */
package com.calvatro.db.jdbc.dialect;

public class MySQLDialect implements IDBDialect {
	@Override
	public String wrapToPageSql(String sql, int start, int limit) {
		// Offset comes first, then row count: start 20 with limit 10 yields rows 21 to 30.
		return sql + " limit " + start + "," + limit;
	}

	@Override
	public String orderBy(String sort, boolean asc) {
		// The sort column is converted to GBK before ordering, so comparison uses that character
		// set rather than the column's own.
		return "CONVERT(" + sort + " USING GBK) " + (asc ? "asc" : "desc");
	}

	@Override
	public String getIfnull(String col1, String col2) {
		return "ifnull(" + col1 + ", " + col2 + ")";
	}

	@Override
	public String toDateYYMMDD(String charField) {
		return "str_to_date(" + charField + ", '%Y-%m-%d')";
	}

	@Override
	public String toDateYYMMDDHHMISS(String charField) {
		return "str_to_date(" + charField + ", '%Y-%m-%d %H:%i:%s')";
	}

	@Override
	public String toCharYYMMDD(String dateField) {
		return "date_format(" + dateField + ", '%Y-%m-%d')";
	}

	@Override
	public String toCharYYMMDDHHMISS(String dateField) {
		return "date_format(" + dateField + ", '%Y-%m-%d %H:%i:%s')";
	}
}
