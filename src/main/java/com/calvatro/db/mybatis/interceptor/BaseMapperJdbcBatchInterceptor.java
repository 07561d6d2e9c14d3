/*
 * Wraps mapper calls as an AOP method interceptor and routes some of them to JDBC batch execution.
 * The call first proceeds normally. Only when MyBatis throws a BindingException, and the method
 * name is one of the configured batch-add or batch-update names, is the first argument handed to
 * JdbcParamMixer together with the injected JdbcDao. Before that, the argument may be swapped by
 * MybatisExtHelper. Batch updates return the update counts. Batch inserts return the generated
 * keys converted to an id array, and those keys are also written back onto the caller's entities.
 * Any failure on that path is logged, followed by an InnoDB lock dump when it looks like a lock
 * timeout or deadlock, and is then rethrown.
 */
package com.calvatro.db.mybatis.interceptor;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.mybatis.BaseJdbcInsertMapper;
import com.calvatro.db.mybatis.BatchInsertParam;
import com.calvatro.db.mybatis.BatchUpdateParam;
import com.calvatro.db.mybatis.JdbcParamMixer;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.sql.SQLExecutor;
import com.calvatro.util.io.IOUtils;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.value.ValueUtils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.ibatis.binding.BindingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批处理拦截器
 *
 */
public class BaseMapperJdbcBatchInterceptor implements MethodInterceptor {

    private Logger logger = LoggerFactory.getLogger(BaseMapperJdbcBatchInterceptor.class);

    /**
     * Compared with the invoked method's name by exact, case-sensitive equality; the setter
     * replaces the whole array.
     */
    private String[] batchAddMethodNames = {"batchAddByJdbc"};

    private String[] batchUpdateMethodNames = {"batchUpdateByJdbc"};

    /**
     * Must be set before any batch call, since it both runs the batch and supplies the DataSource
     * for the lock diagnostics.
     */
    private JdbcDao jdbcDao;

    public BaseMapperJdbcBatchInterceptor() {
    }

    public void setJdbcDao(JdbcDao jdbcDao) {
        this.jdbcDao = jdbcDao;
    }

    public void setBatchAddMethodNames(String[] batchAddMethodNames) {
        this.batchAddMethodNames = batchAddMethodNames;
    }

    public void setBatchUpdateMethodNames(String[] batchUpdateMethodNames) {
        this.batchUpdateMethodNames = batchUpdateMethodNames;
    }

    @Override
    public Object invoke(MethodInvocation mi) throws Throwable {
        try {
            // Mapped statements run as usual; only a BindingException diverts into the JDBC batch
            // path, and every other exception passes through untouched.
            return mi.proceed();
        } catch (BindingException e) {
			try {
                Object[] args = mi.getArguments();
                String methodName = mi.getMethod().getName();
                boolean isBatchAdd = this.isBatchAdd(methodName);
                boolean isBatchUpdate = this.isBatchUpdate(methodName);
                if (isBatchAdd || isBatchUpdate) {
                    Object parameter = args[0];
					// A non-null result from doParamExt replaces the argument for type checks and
					// execution, while null keeps the original.
					Object replaced = MybatisExtHelper.doParamExt(parameter);
					if (replaced != null) {
						parameter = replaced;
                    }
                    // 批量更新
                    if (parameter instanceof BatchUpdateParam) {
                        return this.batchOnUpdateParam(args, parameter);
                        // 批量插入
                    } else if (parameter instanceof BatchInsertParam) {
                        // The id element type is the mapper class's second type argument (index 1)
                        // for BaseJdbcInsertMapper, or else the method's return type, unwrapped
                        // when it is an array. For example, Long[] gives Long.
                        Class<?> type = ReflectUtils.getInterfaceGenericType(mi.getThis().getClass(),
                                BaseJdbcInsertMapper.class, 1);
                        if (type == null) {
                            type = mi.getMethod().getReturnType();
                            if (type.isArray()) {
                                type = type.getComponentType();
                            }
                        }
                        Serializable[] pks = this.batchOnInsertParam(args, parameter);
                        // When the batch yields no key array, the caller gets null and no entity
                        // ids are touched.
                        if (pks == null) {
                            return null;
                        }
                        Object rslt = Array.newInstance(type, pks.length);
                        // The ids go to the caller's entities, not to the rows of an Ext param
                        Object[] entities = ((BatchInsertParam) args[0]).getEntities();
                        // The choice is made once from the first entity. If it has no id, every
                        // entity gets the key at its own index; if it already has one, none are
                        // overwritten. The entities must implement IBaseId and be at least as many
                        // as the keys.
                        boolean requireIdSet = ((IBaseId) entities[0]).getId() == null;
                        int idx = 0;
                        for (Serializable pk : pks) {
                            // Each key is converted to the element type so that Array.set accepts
                            // it in the typed array.
                            Serializable id = (Serializable) ValueUtils.convert(pk, type);
                            Array.set(rslt, idx, id);
                            if (requireIdSet) {
                                ((IBaseId) entities[idx]).setId(id);
                            }
                            idx += 1;
                        }
                        return rslt;
                    }
                }
            } catch (Exception se) {
                // Only the message is logged. The same exception is rethrown after the optional
                // lock dump, so callers see the original failure.
                logger.error("执行批处理时发生异常: " + se.getMessage());
                if (isLockTimeout(se.getMessage()) || isDeadlock(se.getMessage())) {
                    loggerLockStatusOnLockTimeout();
                }
                throw se;
            }
            // Reached when the name is not a batch name or the parameter is neither batch type;
            // the original BindingException is rethrown.
            throw e;
        }
    }

    // 集合插入
    private Serializable[] batchOnInsertParam(Object[] args, Object parameter) {
        BatchInsertParam param = (BatchInsertParam) parameter;
        return JdbcParamMixer.batchInsert(jdbcDao, param);
    }

    // 集合更新
    private int[] batchOnUpdateParam(Object[] args, Object parameter) throws IllegalAccessException {
        BatchUpdateParam param = (BatchUpdateParam) parameter;
        return JdbcParamMixer.batchUpdate(jdbcDao, param);
    }


    private boolean isBatchAdd(String methodName) {
        for (String s : batchAddMethodNames) {
            if (methodName.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBatchUpdate(String methodName) {
        for (String s : batchUpdateMethodNames) {
            if (methodName.equals(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isLockTimeout(String error) {
        // These are substring checks on the driver's message text; a null message never matches.
        return error != null && error.contains("Lock wait timeout");
    }

    private boolean isDeadlock(String error) {
        return error != null && error.contains("Deadlock found");
    }

    /**
     * 当锁超时时，根据以下SQL语句查询相应的锁记录数据
     */
    private void loggerLockStatusOnLockTimeout() {
        // Failures while gathering diagnostics are downgraded to a warning, so they cannot replace
        // the exception that is about to be rethrown.
        try {
            SQLExecutor exec = new SQLExecutor(this.jdbcDao.getDataSource());
            exec.execute((conn) -> {
                // The three queries share one connection and run in order. If any one of them
                // throws, the remaining ones are skipped and the exception is caught below.
                doLogLockStatus(conn, "select * from information_schema.innodb_locks", "Lock Status");
                doLogLockStatus(conn, "select * from information_schema.innodb_lock_waits", "Lock Wait Status");
                doLogLockStatus(conn, "select * from sys.innodb_lock_waits", "Innodb Lock Waits");
                return null;
            }, false);
        } catch (Exception e) {
            logger.warn("An error occurred when Log lock status on lock timeout: {}", e.getMessage());
        }
    }

    private void doLogLockStatus(Connection conn, String sql, String title) throws SQLException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            List<Map<String, Object>> list = this.getResultSet(rs);
            // An empty result logs nothing; otherwise each row is written as one JSON line under
            // the title header.
            if (list != null && list.size() > 0) {
                StringBuilder buff = new StringBuilder();
                for (Map<String, Object> row : list) {
                    buff.append(JSON.toJSONString(row)).append("\n");
                }
                logger.info("<=== {} ===>\n{}", title, buff.toString());
            }
		} finally {
			// Closes the result set and statement even on failure; the connection itself is left
			// to SQLExecutor.
			IOUtils.close(rs, stmt);
        }
    }

    private List<Map<String, Object>> getResultSet(ResultSet rs) throws SQLException {
        ResultSetMetaData rsmd = rs.getMetaData();
        int columnCount = rsmd.getColumnCount();
        // The fetch size is only a capacity hint and may be 0; the list grows as rows arrive.
        List<Map<String, Object>> result = Lists.newArrayListWithExpectedSize(rs.getFetchSize());
        List<String> columnNames = Lists.newArrayListWithExpectedSize(columnCount);
        for (int i = 0; i < columnCount; i++) {
            // JDBC column indexes start at 1, hence i + 1.
            columnNames.add(rsmd.getColumnName(i + 1));
        }

        while (rs.next()) {
            Map<String, Object> row = Maps.newHashMapWithExpectedSize(columnCount);
            for (String col : columnNames) {
                // Values are read back by column name, so two columns with the same name end up as
                // a single map key.
                row.put(col, rs.getObject(col));
            }
            result.add(row);
        }
        return result;
    }
}
