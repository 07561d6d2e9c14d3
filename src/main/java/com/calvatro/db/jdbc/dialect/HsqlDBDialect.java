/*
 * HSQLDB dialect that builds SQL fragments by string concatenation: paging appends a limit clause,
 * null fallback uses ifnull, and date conversions use TO_DATE, TO_TIMESTAMP and TO_CHAR with
 * ISO-style patterns, while sorting comes from the base class.
 */
package com.calvatro.db.jdbc.dialect;

public class HsqlDBDialect extends AbstractDBDialect {
	@Override
	public String wrapToPageSql(String sql, int start, int limit) {
		return sql + " limit " + start + "," + limit;
	}

	@Override
	public String getIfnull(String col1, String col2) {
		return "ifnull(" + col1 + ", " + col2 + ")";
	}

	@Override
	public String toDateYYMMDD(String charField) {
		return "TO_DATE(" + charField + ", 'YYYY-MM-DD')";
	}

	@Override
	public String toDateYYMMDDHHMISS(String charField) {
		return "TO_TIMESTAMP(" + charField + ", 'YYYY-MM-DD HH24:MI:SS')";
	}

	@Override
	public String toCharYYMMDD(String dateField) {
		return "TO_CHAR(" + dateField + ", 'YYYY-MM-DD')";
	}

	@Override
	public String toCharYYMMDDHHMISS(String dateField) {
		return "TO_CHAR(" + dateField + ", 'YYYY-MM-DD HH24:MI:SS')";
	}
}
