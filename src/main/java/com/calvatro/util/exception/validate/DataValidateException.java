package com.calvatro.util.exception.validate;

/**
 * A value that fails a check. name is the field that was checked.
 */
public class DataValidateException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private String name;

	private Object[] extraParams;

	public DataValidateException(String message, String name, Object... extraParams) {
		super(message);
		this.name = name;
		this.extraParams = extraParams;
	}

	public DataValidateException(DataValidateException e) {
		super(e.getMessage(), e);
		this.name = e.getName();
		this.extraParams = e.getExtraParams();
	}

	public String getName() {
		return name;
	}

	public Object[] getExtraParams() {
		return extraParams;
	}
}
