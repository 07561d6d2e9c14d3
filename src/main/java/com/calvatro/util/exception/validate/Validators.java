/*
 * Argument checks that throw DataValidateException naming the checked field, or do nothing when
 * the value passes.
 */
package com.calvatro.util.exception.validate;

public class Validators {

	public static void notNull(Object value, String name) {
		if (value == null) {
			throw new DataValidateException(name + " must not be null", name);
		}
	}

	/**
	 * Fails when length is over maxLength.
	 */
	public static void maxLength(String name, long maxLength, long length) {
		// A length equal to the limit passes.
		if (length > maxLength) {
			throw new DataValidateException(name + " is longer than " + maxLength, name, maxLength, length);
		}
	}
}
