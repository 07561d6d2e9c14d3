package com.calvatro.db.mybatis;

/**
 * @param <E>
 *            Entity
 * @param <ID>
 *            Entity ID
 */
public interface BaseMapper<E, ID> extends BaseSelectMapper<E>, BaseInsertMapper<E, ID>, BaseUpdateMapper<E>, BaseDeleteMapper<E> {
}
