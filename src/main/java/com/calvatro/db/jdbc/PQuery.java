/*
 * Builds a paged advanced query. The select, from, where and sort parts come from XQuery and are
 * wrapped by the dialect's paging SQL using the values from setPage. super.toSortSQL is called
 * because this class's own toSortSQL returns nothing.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.dao.MapperProvider;
import com.calvatro.db.jdbc.dialect.IDBDialect;

/**
 * 简化的高级查询对象。<br/>
 * 只能设置分页参数。<br/>
 *
 * <br/>
 */
public class PQuery extends XQuery {
    /**
     * Both are 0 until setPage is called, and that 0 and 0 pair is then passed to wrapToPageSql.
     */
    private int start, limit;

    /**
     * @param dbDialect 数据库方言
     */
    public PQuery(IDBDialect dbDialect) {
        super(dbDialect);
    }

    /**
     * 设置分页参数
     *
     * @param start 分页开始量
     * @param limit 分页最大限制
     */
    public PQuery setPage(int start, int limit) {
        this.start = start;
        this.limit = limit;
        return this;
    }

    @Override
    public String toAdvQuerySQL(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        String sql = getSelect(defaultEntityClass, mapperProvider) +
                getFrom(defaultEntityClass, mapperProvider) +
                toQuerySQL(defaultEntityClass, mapperProvider) +
                super.toSortSQL(defaultEntityClass, mapperProvider);
        sql = dbDialect.wrapToPageSql(sql, start, limit);
        // The union part is appended after wrapping, so it sits outside the paged statement.
        sql += getUnion(defaultEntityClass, mapperProvider);
        return sql;
    }

    @Override
    public String toSortSQL(Class<?> entityClass, MapperProvider mapperProvider) {
        return "";// 分页函数中已经生成了sortSql，这里不在返回排序语句
    }

}
