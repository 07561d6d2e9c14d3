/*
 * Lets the paging helper skip its count query when the queried table is estimated to be too large.
 * A caller first stores the executor call on the current thread with setInvocation. beforeCount
 * then takes the first table name from that call's SQL and reads its estimated TABLE_ROWS through
 * the same executor, using a derived statement that maps rows to Long. It compares that figure
 * with a per-table limit, from tableMaxCountFun or defaultMaxTableCount. afterPage marks pages
 * whose total was not counted, and afterAll clears the thread state. The two static hooks are
 * shared by every instance and thread.
 */
package com.calvatro.db.mybatis.interceptor;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ParameterMapping;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class OdyPageDialectHelper extends PageHelper {
    private Set<String> ignoreTableSet;
    /**
     * Replaced by the "defaultMaxTableCount" property; a non-numeric value makes Long.parseLong
     * throw.
     */
    private long defaultMaxTableCount = 200000L;
    private static Supplier<Boolean> skipLimitFun;
    private static Function<String, Long> tableMaxCountFun;
    /**
     * Appended to the original statement id, e.g. "OrderMapper.list" becomes
     * "OrderMapper.list_TABLE_COUNT".
     */
    private static final String tableCountSuffix = "_TABLE_COUNT";
    /**
     * Set by setInvocation and cleared in afterAll or removeInvocation; without it beforeCount
     * never checks table size.
     */
    private static final ThreadLocal<Invocation> invocationThreadLocal = new ThreadLocal<>();
    /**
     * Only the first " from <name>" is taken, e.g. "select * from shop.orders o" gives
     * "shop.orders".
     */
    private static final Pattern TABLE_PATTERN = Pattern.compile("\\s+from\\s+([A-Za-z0-9_\\.]+)\\s?", Pattern.CASE_INSENSITIVE);
    /**
     * The two placeholders bind in map insertion order: dbName, then tableName. The parsed db name
     * wins; the current schema is used when the table has none.
     */
    private static final String TABLE_COUNT_SQL = "SELECT TABLE_ROWS FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = IFNULL(?, DATABASE()) AND TABLE_NAME = ? LIMIT 1";

    public boolean beforeCount(MappedStatement ms, Object parameterObject, RowBounds rowBounds) {
        // A TRUE from the supplier bypasses the size check entirely; a null supplier, FALSE or
        // null result goes on to the check.
        if (skipLimitFun != null && Boolean.TRUE.equals(skipLimitFun.get())) {
            return super.beforeCount(ms, parameterObject, rowBounds);
        } else {
            Invocation invocation = invocationThreadLocal.get();
            // A true from closePageCount means the table exceeds its limit, and returning false
            // tells the helper not to run the count query.
            if (invocation != null && this.closePageCount(invocation)) {
                return false;
            } else {
                return super.beforeCount(ms, parameterObject, rowBounds);
            }
        }
    }

    public Object afterPage(List pageList, Object parameterObject, RowBounds rowBounds) {
        Object result = super.afterPage(pageList, parameterObject, rowBounds);
        if (result instanceof Page) {
            Page page = (Page)result;
            // After a skipped count the total stays 0 while rows exist, so -1 marks it as unknown;
            // a page that is really empty keeps 0.
            if (page.getTotal() == 0L && !CollectionUtils.isEmpty(page.getResult())) {
                page.setTotal(-1L);
            }
        }

        return result;
    }

    public void afterAll() {
        invocationThreadLocal.remove();
        super.afterAll();
    }

    /**
     * ignoreTables is split on commas and trimmed, e.g. "orders, logs" gives {"orders","logs"};
     * repeated calls add to the existing set.
     */
    public void setProperties(Properties properties) {
        String ignoreTables = properties.getProperty("ignoreTables");
        String defaultMaxTableCount = properties.getProperty("defaultMaxTableCount");
        if (!StringUtils.isEmpty(defaultMaxTableCount)) {
            this.defaultMaxTableCount = Long.parseLong(defaultMaxTableCount);
        }

        if (!StringUtils.isEmpty(ignoreTables)) {
            if (this.ignoreTableSet == null) {
                this.ignoreTableSet = new HashSet<>();
            }

            for (String table : ignoreTables.split(",")) {
                this.ignoreTableSet.add(table.trim());
            }
        }

        super.setProperties(properties);
    }

    private boolean closePageCount(Invocation invocation) {
        Object[] args = invocation.getArgs();
        MappedStatement ms = (MappedStatement)args[0];
        Object parameter = args[1];
        Executor executor = (Executor)invocation.getTarget();
        BoundSql boundSql;
        // The executor query has a 4-argument and a 6-argument form, and only the 6-argument one
        // carries its BoundSql at index 5.
        if (args.length == 4) {
            boundSql = ms.getBoundSql(parameter);
        } else {
            boundSql = (BoundSql)args[5];
        }

        try {
            LinkedHashMap<String, String> parameterMap = this.parseDbTableName(boundSql);
            // With no table found, or a table listed in ignoreTables (matched on the name without
            // its db prefix), the normal count runs.
            if (parameterMap == null || this.ignoreTableSet != null && this.ignoreTableSet.contains(parameterMap.get("tableName"))) {
                return false;
            }

            MappedStatement tableCountMs = this.tableCountMappedStatement(ms, ms.getId() + tableCountSuffix);
            Long tableCount = this.queryTableCount(executor, tableCountMs, parameterMap);
            long maxTableCount = this.maxTableCount(parameterMap);
            // The limit must be strictly exceeded: a count equal to it, or a null count, still
            // runs the count query.
            return tableCount != null && tableCount > maxTableCount;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each map entry becomes a ParameterMapping in insertion order, which binds dbName then
     * tableName; a null dbName gets Object.class.
     */
    private Long queryTableCount(Executor executor, MappedStatement countMs, LinkedHashMap<String, String> parameter) throws SQLException {
        Configuration configuration = countMs.getConfiguration();
        List<ParameterMapping> parameterMappings = new ArrayList<>();
        parameter.forEach((key, value) -> {
            parameterMappings.add(new ParameterMapping.Builder(configuration, key, value != null ? value.getClass() : Object.class).build());
        });
        BoundSql countBoundSql = new BoundSql(configuration, TABLE_COUNT_SQL, parameterMappings, parameter);
        CacheKey countKey = executor.createCacheKey(countMs, parameter, RowBounds.DEFAULT, countBoundSql);
        List<Long> countResultList = executor.query(countMs, parameter, RowBounds.DEFAULT, null, countKey, countBoundSql);
        // Only the first row is read, and an empty list throws here.
        return countResultList.get(0);
    }

    /**
     * For example, if tableMaxCountFun returns null for "orders", the limit is
     * defaultMaxTableCount (200000 unless configured).
     */
    private long maxTableCount(LinkedHashMap<String, String> countParameter) {
        String tableName = countParameter.get("tableName");
        if (tableMaxCountFun != null) {
            Long maxCount = tableMaxCountFun.apply(tableName);
            if (maxCount != null) {
                return maxCount;
            }
        }

        return this.defaultMaxTableCount;
    }

    /**
     * Copies the original statement's execution settings but swaps in a Long result map, so the
     * single TABLE_ROWS column is read as Long. The BoundSql passed to the query supplies the SQL.
     */
    private MappedStatement tableCountMappedStatement(MappedStatement ms, String newMsId) {
        MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), newMsId, ms.getSqlSource(), ms.getSqlCommandType());
        builder.resource(ms.getResource());
        builder.fetchSize(ms.getFetchSize());
        builder.statementType(ms.getStatementType());
        builder.timeout(ms.getTimeout());
        List<ResultMap> resultMaps = new ArrayList<>();
        ResultMap resultMap = new ResultMap.Builder(ms.getConfiguration(), ms.getId(), Long.class, Collections.emptyList()).build();
        resultMaps.add(resultMap);
        builder.resultMaps(resultMaps);
        builder.resultSetType(ms.getResultSetType());
        builder.cache(ms.getCache());
        builder.flushCacheRequired(ms.isFlushCacheRequired());
        builder.useCache(ms.isUseCache());
        return builder.build();
    }

    /**
     * "select * from shop.orders" gives {dbName=shop, tableName=orders}, and "from orders" gives
     * {dbName=null, tableName=orders}. Only the first '.' splits.
     */
    private LinkedHashMap<String, String> parseDbTableName(BoundSql boundSql) {
        Matcher matcher = TABLE_PATTERN.matcher(boundSql.getSql());
        if (matcher.find()) {
            String dbTableName = matcher.group(1).trim();
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            int index = dbTableName.indexOf(".");
            if (index != -1) {
                map.put("dbName", dbTableName.substring(0, index));
                map.put("tableName", dbTableName.substring(index + 1));
            } else {
                map.put("dbName", null);
                map.put("tableName", dbTableName);
            }

            return map;
        } else {
            return null;
        }
    }

    /**
     * This must be called on the same thread before the paged query runs, so that beforeCount can
     * find the call.
     */
    static void setInvocation(Invocation invocation) {
        invocationThreadLocal.set(invocation);
    }

    static void removeInvocation() {
        invocationThreadLocal.remove();
    }

    public static void setSkipLimitFunction(Supplier<Boolean> function) {
        skipLimitFun = function;
    }

    public static void setTableMaxCountFunction(Function<String, Long> function) {
        tableMaxCountFun = function;
    }
}
