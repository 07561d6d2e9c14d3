package com.calvatro.db.jdbc;

import com.calvatro.db.dao.MapperProvider;

/**
 * Filter and sort SQL come from separate methods. PQuery relies on this to put the sort inside its
 * paging wrapper.
 */
public interface IQuery {

    /**
     * 根据当前查询条件，生成对应的sql语句
     *
     * @param entityClass   实体类
     * @param mapperFactory xml映射
     * @return 返回拼装好的sql
     */
    String toQuerySQL(Class<?> entityClass, MapperProvider mapperFactory);

    /**
     * 根据当前排序条件，生成排序语句，如：order by a asc, b desc
     *
     * @param entityClass   实体类
     * @param mapperFactory xml映射
     * @return 返回拼装好的sql
     */
    String toSortSQL(Class<?> entityClass, MapperProvider mapperFactory);

    /**
     *
     * @return 必须返回空数组，不能返回null
     */
    Object[] getValues();
}
