package com.calvatro.db.jdbc;

import com.calvatro.db.dao.MapperProvider;

import java.util.Map;

/**
 * Adds a full statement, result types and its own default entity class, so callers need not pass
 * an entity class.
 */
public interface IAdvQuery extends IQuery {
    /**
     * 根据当前查询条件，生成对应的sql语句
     *
     * @param defaultEntityClass 实体类
     * @param mapperFactory      xml映射
     * @return 返回拼装好的sql
     */
    String toAdvQuerySQL(Class<?> defaultEntityClass, MapperProvider mapperFactory);

    /**
     * 输出到结果集的类型（当列个数为1时返回的是单值）
     */
    Map<String, Class<?>> getResultType();

    /**
     * @return 默认的实体类型
     */
    Class<?> getDefaultEntityClass();

}
