/*
 * Contract for per-database builders of SQL fragments for paging, sort clauses, null fallback and
 * text-date conversion.
 */
package com.calvatro.db.jdbc.dialect;

public interface IDBDialect {
	String wrapToPageSql(String sql, int start, int limit);
	String orderBy(String sort, boolean asc);
	String getIfnull(String col1, String col2);
	
	String toDateYYMMDD(String charField);
	String toDateYYMMDDHHMISS(String charField);
	String toCharYYMMDD(String dateField);
	String toCharYYMMDDHHMISS(String dateField);
}
