/*
 * Builds and tears down the Spring context that both test classes share. create wires four things
 * on MariaDB: a DataSource, a SqlSessionFactoryBean with the caller's Configuration and plugins,
 * and a MapperScannerConfigurer for the mappers package under NAMESPACE; it then refreshes the
 * context. resetTables recreates and seeds the member tables before each test. dropTables drops
 * them and closes the context, so it has to be the last call made on a context.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.Databases;

import javax.sql.DataSource;

import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionFactoryBean;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A Spring context as a caller builds it: a SqlSessionFactoryBean on MariaDB with the given
 * plugins, and the mappers of the mappers package registered by this library's
 * MapperScannerConfigurer under the namespace "mb".
 */
public class MybatisContext {

    public static final String NAMESPACE = "mb";

    public static GenericApplicationContext create(Configuration configuration, Interceptor... plugins) {
        Databases.camelCase("");
        Databases.camelCase(NAMESPACE);
        // Lets columns such as dept_id and create_time fill deptId and createTime on result beans
        // without an explicit result map.
        configuration.setMapUnderscoreToCamelCase(true);
        // Joins the parameter with & when the URL already has a query string and with ? otherwise;
        // for example, a URL ending in /test becomes /test?allowMultiQueries=true.
        String url = Databases.MARIADB_URL + (Databases.MARIADB_URL.contains("?") ? "&" : "?") + "allowMultiQueries=true";
        GenericApplicationContext context = new GenericApplicationContext();
        // The user comes from the db.user system property and falls back to root; the password
        // comes from db.password.
        context.registerBean("dataSource", DataSource.class, () -> new org.springframework.jdbc.datasource.DriverManagerDataSource(
                url, System.getProperty("db.user", "root"), System.getProperty("db.password", "")));
        // The factory is handed the caller's Configuration, so aliases and type handlers
        // registered on it beforehand are in place when mappers load; the plugins array is passed
        // through as given.
        context.registerBeanDefinition("sqlSessionFactory", BeanDefinitionBuilder.genericBeanDefinition(SqlSessionFactoryBean.class)
                .addPropertyReference("dataSource", "dataSource")
                .addPropertyValue("configuration", configuration)
                .addPropertyValue("plugins", plugins)
                .getBeanDefinition());
        // The scanner finds the factory by bean name and registers every mapper interface of the
        // mappers package under NAMESPACE.
        context.registerBeanDefinition("mapperScanner", BeanDefinitionBuilder.genericBeanDefinition(MapperScannerConfigurer.class)
                .addPropertyValue("basePackage", "com.calvatro.db.mybatis.mappers")
                .addPropertyValue("sqlSessionFactoryBeanName", "sqlSessionFactory")
                .addPropertyValue("namespace", NAMESPACE)
                .getBeanDefinition());
        // Every bean is created here, so a bad URL or a broken mapper fails inside create rather
        // than at a later call.
        context.refresh();
        return context;
    }

    /**
     * Reads the Configuration the factory actually built, which is where the plugins passed to
     * create show up as interceptors.
     */
    public static Configuration getConfiguration(GenericApplicationContext context) {
        return context.getBean(SqlSessionFactory.class).getConfiguration();
    }

    /**
     * Creates the member, member_dept and pet tables anew, with five members in two departments.
     */
    public static JdbcTemplate resetTables(GenericApplicationContext context) {
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        // Both tables are dropped and recreated on every call, so each test starts from the same
        // rows whatever the previous test changed.
        jdbc.execute("drop table if exists member");
        jdbc.execute("drop table if exists member_dept");
        jdbc.execute("create table member (id bigint auto_increment primary key, name varchar(30), age int, dept_id bigint, create_time datetime, remark varchar(50))");
        jdbc.execute("create table member_dept (id bigint primary key, name varchar(30))");
        jdbc.execute("insert into member_dept values (1, 'dev'), (2, 'ops')");
        // On a freshly created table the ids follow insertion order, ann 1 through eve 5. Dept 1
        // holds ann and bob, and dept 2 holds cat, dan and eve. Only ann has a create_time, and
        // dan has a null age.
        jdbc.execute("insert into member (name, age, dept_id, create_time) values ('ann', 20, 1, '2024-01-31 10:00:00'), ('bob', 30, 1, null),"
                + " ('cat', 40, 2, null), ('dan', null, 2, null), ('eve', 50, 2, null)");
        return jdbc;
    }

    public static void dropTables(GenericApplicationContext context) {
        // Drops the tables while the DataSource bean still exists, then closes the context.
        JdbcTemplate jdbc = new JdbcTemplate(context.getBean(DataSource.class));
        jdbc.execute("drop table if exists member");
        jdbc.execute("drop table if exists member_dept");
        context.close();
    }
}
