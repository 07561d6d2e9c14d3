/*
 * Combines the full mapper with the JDBC insert and update mapper interfaces.
 */
package com.calvatro.db.mybatis;

public interface BaseJdbcMapper<E, ID> extends BaseMapper<E, ID>,BaseJdbcInsertMapper<E, ID>,BaseJdbcUpdateMapper<E> {

}
