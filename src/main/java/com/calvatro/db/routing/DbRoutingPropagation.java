/*
 * Names two ways a data source choice can propagate across calls.
 */
package com.calvatro.db.routing;

public enum DbRoutingPropagation {

	// 在同一线程中传播下去
	PROPAGATION_REQUIRED,
	// 使用自己的方法数据源
	PROPAGATION_REQUIRES_NEW
}
