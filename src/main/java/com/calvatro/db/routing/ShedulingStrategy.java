/*
 * Picks one data source key from a group's list of keys.
 */
package com.calvatro.db.routing;

import java.util.List;

public interface ShedulingStrategy {

	Object chooseDataSourceKey(List<Object> dsKeys);
}
