/*
 * Validation exception that wraps another and records the 1-based position of the failing entity.
 */
package com.calvatro.db.jdbc.validate;

import com.calvatro.util.exception.validate.DataValidateException;

public class RowDataValidateException extends DataValidateException {
	private static final long serialVersionUID = 1L;
	private int row;

	public int getRow() {
		return row;
	}

	public RowDataValidateException(int row, DataValidateException e) {
		super(e);
		this.row = row;
	}

	/**
	 * This form leaves row at 0, since no position is given.
	 */
	public RowDataValidateException(String message, String name, Object... extraParams) {
		super(message, name, extraParams);
	}

}
