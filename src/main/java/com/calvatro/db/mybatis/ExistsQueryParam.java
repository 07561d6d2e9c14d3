/*
 * Subquery parameter that adds an exists string to the main and joined entity query parameters
 * held by the base class.
 */
package com.calvatro.db.mybatis;

public class ExistsQueryParam extends AbstractSubQueryParam<ExistsQueryParam> {
	private String exists;

	ExistsQueryParam(String namespace, String exists, 
				  EntityQueryParam mainEntityQueryParam,
				  EntityQueryParam joinEntityQueryParam) {
		super(namespace, mainEntityQueryParam, joinEntityQueryParam);
		this.exists = exists;
	}

	public String getExists() {
		return exists;
	}
}
