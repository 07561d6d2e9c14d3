/*
 * Checks how DbRoutingInterceptor picks a target key for each proxied call: by DbRead, DbWrite or
 * DbRouting annotations, by method-name and package patterns, or by falling back to the default. A
 * SimpleRoutingDataSource over five HSQLDB databases lets each call report which database served
 * it, since each who table holds that database's own name. The service reaches its own proxy
 * through self, so nested calls are routed too, and propagation decides whether an inner call
 * keeps the outer key.
 */
package com.calvatro.db.routing;

import com.calvatro.db.Databases;
import com.calvatro.db.routing.annotation.DbRead;
import com.calvatro.db.routing.annotation.DbRouting;
import com.calvatro.db.routing.annotation.DbWrite;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Routing through a DbRoutingInterceptor around a service, onto HSQLDB data sources that each hold
 * their own name.
 */
class DbRoutingTest {

    public interface WhoService {
        String read();

        String write();

        String slave();

        String findName();

        String plain();

        String writeThenRead();

        String writeThenNewRead();

        String newRead();

        String whoAmI();
    }

    public static class WhoServiceImpl implements WhoService {
        private JdbcTemplate jdbc;
        /**
         * Proxy of this same object, set in setUp; calls through it pass the interceptor, while
         * plain this-calls such as whoAmI inside a method do not.
         */
        private WhoService self;

        @DbRead
        public String read() { return whoAmI(); }

        @DbWrite
        public String write() { return whoAmI(); }

        @DbRouting("slaves")
        public String slave() { return whoAmI(); }

        public String findName() { return whoAmI(); }

        public String plain() { return whoAmI(); }

        @DbWrite
        public String writeThenRead() { return whoAmI() + "," + self.read(); }

        /**
         * The trailing whoAmI shows that the write key is back in force once the inner new-key
         * call returns.
         */
        @DbWrite
        public String writeThenNewRead() { return whoAmI() + "," + self.newRead() + "," + whoAmI(); }

        @DbRouting(value = "read", propagation = DbRoutingPropagation.PROPAGATION_REQUIRES_NEW)
        public String newRead() { return whoAmI(); }

        public String whoAmI() {
            return jdbc.queryForObject("select name from who", String.class);
        }
    }

    private WhoService service;

    private static DataSource named(String name) {
        // Database named after the key so separate keys never share tables; the table is dropped
        // first so that a rerun starts with exactly one row.
        DataSource dataSource = Databases.hsqldb("route_" + name, "sql.syntax_mys");
        Databases.exec(dataSource, "drop table who if exists", "create table who (name varchar(10))", "insert into who values ('" + name + "')");
        return dataSource;
    }

    private static SimpleRoutingDataSource routingDataSource(Map<String, List<Object>> groups) {
        Map<Object, Object> targets = new HashMap<>();
        for (String name : Arrays.asList("write", "read", "s1", "s2")) {
            targets.put(name, named(name));
        }
        SimpleRoutingDataSource dataSource = new SimpleRoutingDataSource();
        dataSource.setTargetDataSources(targets);
        dataSource.setDefaultTargetDataSource(named("default"));
        dataSource.setGroupDataSourceMap(groups);
        // Runs last, after the targets, the default and the groups have been set.
        dataSource.afterPropertiesSet();
        return dataSource;
    }

    @BeforeEach
    void setUp() {
        WhoServiceImpl target = new WhoServiceImpl();
        target.jdbc = new JdbcTemplate(routingDataSource(ImmutableMap.of("slaves", Arrays.asList("s1", "s2"))));
        DbRoutingInterceptor interceptor = new DbRoutingInterceptor();
        // findName matches find* and goes to read; plain matches the class-and-method pattern and
        // goes to s2.
        interceptor.setMethodDataSourceMapping(Collections.singletonMap("find*", "read"));
        interceptor.setPackageDataSourceMapping(Collections.singletonMap("com.calvatro.db.routing.*Impl.plain", "s2"));
        ProxyFactory proxyFactory = new ProxyFactory(target);
        proxyFactory.addAdvice(interceptor);
        service = (WhoService) proxyFactory.getProxy();
        target.self = service;
    }

    @Test
    void routesByAnnotationGroupAndNamePatterns() {
        assertEquals("read", service.read());
        assertEquals("write", service.write());
        assertEquals("default", service.whoAmI());
        // Calls into the slaves group take s1 and s2 in turn, starting with s1.
        assertEquals(Arrays.asList("s1", "s2", "s1", "s2"), Arrays.asList(service.slave(), service.slave(), service.slave(), service.slave()));
        assertEquals("read", service.findName());
        assertEquals("s2", service.plain());
    }

    @Test
    void nestedCallsKeepTheOuterKeyUnlessTheyRequireANewOne() {
        assertEquals("write,write", service.writeThenRead());
        assertEquals("write,read,write", service.writeThenNewRead());
    }

    @Test
    void refusesAGroupNamedLikeADataSource() {
        // A group keyed "read" clashes with the read target, so building the routing data source
        // fails.
        assertThrows(IllegalArgumentException.class, () -> routingDataSource(ImmutableMap.of("read", Arrays.asList("s1"))));
    }
}
