/*
 * Describes a result class plus optional nested mappings for single objects and collections,
 * stored as AssociationType entries. Both nest methods create the list lazily and return this, so
 * calls chain. getAssociationTypes returns null until the first nest call.
 */
package com.calvatro.db.mybatis.type;

import com.calvatro.db.mybatis.AssociationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResultType {

	private Class<?> type;

	private List<AssociationType> associationTypes;

	public ResultType(Class<?> type) {
		this.type = type;
	}
 	
	public ResultType nestObject(String field, Class<?> associateType, Map<String, String> columnMapping) {
		if (associationTypes == null) {
			associationTypes = new ArrayList<AssociationType>();
		}
		associationTypes.add(new AssociationType(field, associateType, columnMapping));
		return this;
	}
	
	public ResultType nestCollection(String collectionField, Class<?> collectionType, Class<?> componentType, Map<String, String> columnMapping) {
		if (associationTypes == null) {
			associationTypes = new ArrayList<AssociationType>();
		}
		associationTypes.add(new AssociationType(collectionField, collectionType, componentType, columnMapping));
		return this;
	}

	public Class<?> getType() {
		return type;
	}
	
	public List<AssociationType> getAssociationTypes() {
		return associationTypes;
	}
}
