/*
 * Contract for checking a batch of entities, optionally limited to named fields, against column
 * rules read over a connection.
 */
package com.calvatro.db.jdbc.validate;

import com.calvatro.db.dao.MapperProvider;
import com.calvatro.util.exception.validate.DataValidateException;

import java.sql.Connection;
import java.sql.SQLException;

public interface DataValidator {
	void validate(Object[] entities, String[] fields, Connection conn, MapperProvider mapperProvider, boolean add) throws SQLException, DataValidateException;
}
