/*
 * Test helpers that build data sources, a name-mapping provider and a runner for plain SQL.
 * MariaDB settings come from system properties with fallbacks. Each HSQLDB source is an in-memory
 * database named by the caller, so tests that use different names do not share tables.
 */
package com.calvatro.db;

import com.calvatro.db.dao.MapperProvider;
import com.calvatro.db.dao.mapper.CamelCaseColumnMapper;
import com.calvatro.db.dao.mapper.CamelCaseTableMapper;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Data sources of the tests: MariaDB from the db.url, db.user and db.password settings, and HSQLDB
 * in memory.
 */
public class Databases {

    public static final String MARIADB_URL = System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/test");

    public static DataSource mariadb() {
        return new DriverManagerDataSource(MARIADB_URL, System.getProperty("db.user", "root"), System.getProperty("db.password", ""));
    }

    /**
     * syntax is "sql.syntax_ora" or "sql.syntax_mys".
     */
    public static DataSource hsqldb(String name, String syntax) {
        // The syntax flag is appended as a connection property set to true, so hsqldb("x",
        // "sql.syntax_mys") puts the memory database x into MySQL compatibility.
        return new DriverManagerDataSource("jdbc:hsqldb:mem:" + name + ";" + syntax + "=true", "SA", "");
    }

    public static MapperProvider camelCase(String namespace) {
        MapperProvider provider = new MapperProvider(namespace);
        provider.setTableMapper(new CamelCaseTableMapper());
        provider.setColumnMapper(new CamelCaseColumnMapper());
        return provider;
    }

    public static void exec(DataSource dataSource, String... sqls) {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        // Statements run one by one in the given order, and one that throws stops the rest.
        for (String sql : sqls) {
            jdbcTemplate.execute(sql);
        }
    }
}
