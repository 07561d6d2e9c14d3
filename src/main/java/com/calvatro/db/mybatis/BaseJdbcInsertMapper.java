package com.calvatro.db.mybatis;

/**
 * Has no provider annotation. Its ID type is used only when the mapper does not extend
 * BaseInsertMapper.
 */
public interface BaseJdbcInsertMapper<E, ID> extends IBaseMapper<E> {
    /**
     * Batch insert through JDBC.
     *
     * @param param
     *            The table param to insert
     */
    ID[] batchAddByJdbc(BatchInsertParam param);
}
