package com.calvatro.db.sql;

import com.calvatro.util.io.IOUtils;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Runs a callback on a connection of its own taken from the data source, and closes it afterwards.
 */
public class SQLExecutor {

    private DataSource dataSource;

    public SQLExecutor(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * With transactional the callback runs in one transaction, committed when it returns and
     * rolled back when it throws.
     */
    public <T> T execute(ConnectionCallback<T> callback, boolean transactional) throws SQLException {
        Connection conn = dataSource.getConnection();
        try {
            if (!transactional) {
                return callback.doInConnection(conn);
            }
            conn.setAutoCommit(false);
            try {
                T result = callback.doInConnection(conn);
                conn.commit();
                return result;
            } catch (SQLException | RuntimeException e) {
                conn.rollback();
                throw e;
            }
        } finally {
            IOUtils.close(conn);
        }
    }

    public interface ConnectionCallback<T> {
        T doInConnection(Connection conn) throws SQLException;
    }
}
