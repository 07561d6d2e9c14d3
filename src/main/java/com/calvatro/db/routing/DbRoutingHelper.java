package com.calvatro.db.routing;

public class DbRoutingHelper {

	/**
	 * Threads created while a key is set start with the same key.
	 */
	private static final ThreadLocal<Object> DS_KEY = new InheritableThreadLocal<Object>();

	private static final ThreadLocal<Object> DS_ROUTED = new InheritableThreadLocal<Object>();

	private static final Object EMPTY = new Object();

	/**
	 * A new key is not routed yet, so a group name is resolved to one of its keys on lookup.
	 */
	public static void setDataSourceKey(Object dsKey) {
		DS_KEY.set(dsKey);
		DS_ROUTED.remove();
	}

	static boolean hasDsKeySet() {
		return DS_KEY.get() != null;
	}

	static Object getDsKey() {
		return DS_KEY.get();
	}

	static boolean isRouted() {
		return DS_ROUTED.get() != null;
	}

	static void setRouted() {
		DS_ROUTED.set(EMPTY);
	}

	static void clear() {
		DS_KEY.remove();
		DS_ROUTED.remove();
	}
}
