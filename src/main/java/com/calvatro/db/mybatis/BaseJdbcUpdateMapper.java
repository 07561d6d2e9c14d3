/*
 * Mapper contract for batch updates run through JDBC batching, returning one count per statement.
 */
package com.calvatro.db.mybatis;

public interface BaseJdbcUpdateMapper<E> extends IBaseMapper<E> {

    /**
     * 使用jdbc的批量更新（使用时必须在Mybatis配置文件中开启defaultExecutorType一项）
     */
    int[] batchUpdateByJdbc(BatchUpdateParam q) throws IllegalArgumentException;
}
