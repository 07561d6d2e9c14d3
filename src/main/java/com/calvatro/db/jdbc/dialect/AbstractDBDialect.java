/*
 * Base dialect that gives subclasses a plain ascending or descending sort clause.
 */
package com.calvatro.db.jdbc.dialect;

public abstract class AbstractDBDialect implements IDBDialect {
	@Override
	public String orderBy(String sort, boolean asc) {
		return sort + " " + (asc ? "asc" : "desc");
	}	
}
