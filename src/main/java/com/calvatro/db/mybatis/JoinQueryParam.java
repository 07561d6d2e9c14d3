/*
 * Holds a join between a main and a joined entity query, storing the join text and whether the
 * joined side is a subquery. Before an on condition is added, it makes sure the side being
 * compared selects the join field: the joined query itself when it is a subquery, otherwise the
 * subquery it reads from, in both cases only when that query has no selects yet.
 */
package com.calvatro.db.mybatis;

public class JoinQueryParam extends AbstractSubQueryParam<JoinQueryParam> {
	private String join;
	private boolean subQuery;

	JoinQueryParam(String namespace, String join, EntityQueryParam mainParam, EntityQueryParam joinParam, boolean subQuery) {
		super(namespace, mainParam, joinParam);
		this.join = join;
		this.subQuery = subQuery;
	}
	
	@Override
	protected void beforeOn(String mainEntityField, Filter.Operator operator, String joinEntityField) {
		super.beforeOn(mainEntityField, operator, joinEntityField);
		// A subquery with no explicit selects gets the join field, so it returns the column the
		// condition compares.
		if (subQuery && !super.getJoinParam().hasAnySelects()) {
			super.getJoinParam().select(joinEntityField);
		} else if(super.getJoinParam().getFromSubQuery() != null && !super.getJoinParam().getFromSubQuery().hasAnySelects()) {
			super.getJoinParam().getFromSubQuery().select(joinEntityField);
		}
	}
	
	public String getJoin() {
		return join;
	}
	
	public boolean isSubQuery() {
		return subQuery;
	}
}
