/*
 * Oracle dialect that pages with nested rownum subqueries and maps null fallback to nvl; sort
 * clauses come from the base class.
 */
package com.calvatro.db.jdbc.dialect;

public class OracleDialect extends AbstractDBDialect {
	@Override
	public String wrapToPageSql(String sql, int start, int limit) {
		// end is the last row number kept: start 20 with limit 10 gives 30, and the outer filter
		// rn > 20 leaves rows 21 to 30.
		int end = start + limit;
		// With no offset, one rownum bound is enough, so the extra numbered subquery is skipped.
		if (start == 0) {
			return "select t.* from (" + sql + ") t where rownum <= " + end;
		} else {
			return "select * from (select rownum rn, t2.* from (" + sql + ") t2 where rownum <= " + end
					+ ") t1 where t1.rn > " + start;
		}
	}

	@Override
	public String getIfnull(String col1, String col2) {
		return "nvl(" + col1 + ", " + col2 + ")";
	}

	@Override
	public String toDateYYMMDD(String charField) {
		return "to_date(" + charField + ", 'YYYY-MM-DD')";
	}

	@Override
	public String toDateYYMMDDHHMISS(String charField) {
		return "to_date(" + charField + ", 'YYYY-MM-DD HH24:MI:SS')";
	}

	@Override
	public String toCharYYMMDD(String dateField) {
		return "to_char(" + dateField + ", 'YYYY-MM-DD')";
	}

	@Override
	public String toCharYYMMDDHHMISS(String dateField) {
		return "to_char(" + dateField + ", 'YYYY-MM-DD HH24:MI:SS')";
	}
}
