/*
 * Checks the library's plugins and advice against a live MariaDB context. A page interceptor, a
 * query fix interceptor and a BaseMapperInterceptor are installed as MyBatis plugins. The JDBC
 * batch and XML interceptors are wrapped around mapper beans with a Spring ProxyFactory. The
 * context is built once with a custom tag alias and type handler, and the tables are reset before
 * each test. Extension values go through MybatisExtHelper.putExt right before the mapper call they
 * are meant for, and static settings a test changes are put back in finally blocks.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.Databases;
import com.calvatro.db.annotation.Transient;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.dialect.MySQLDialect;
import com.calvatro.db.mybatis.base.IBaseEntity;
import com.calvatro.db.mybatis.ext.ExtParamHandlerRegistry;
import com.calvatro.db.mybatis.ext.IBatchExtensibleParam;
import com.calvatro.db.mybatis.ext.IEntityExt;
import com.calvatro.db.mybatis.ext.IExtParamHandler;
import com.calvatro.db.mybatis.ext.IExtensibleParam;
import com.calvatro.db.mybatis.ext.ParamExt;
import com.calvatro.db.mybatis.interceptor.BaseMapperInterceptor;
import com.calvatro.db.mybatis.interceptor.BaseMapperJdbcBatchInterceptor;
import com.calvatro.db.mybatis.interceptor.BaseMapperXmlInterceptor;
import com.calvatro.db.mybatis.interceptor.MybatisExtHelper;
import com.calvatro.db.mybatis.interceptor.MybatisPageInterceptor;
import com.calvatro.db.mybatis.interceptor.MybatisQueryFixInterceptor;
import com.calvatro.db.mybatis.interceptor.OdyPageDialectHelper;
import com.calvatro.db.mybatis.mappers.MemberJdbcMapper;
import com.calvatro.db.mybatis.mappers.MemberMapper;
import com.calvatro.db.mybatis.mappers.PetMapper;
import com.calvatro.db.mybatis.type.TypeValue;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.collect.ImmutableMap;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sql.DataSource;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The interceptor and extension jobs, each set up as a caller sets it up: MyBatis plugins on the
 * session factory, or advice around a mapper bean.
 */
class MybatisInterceptorTest {

    /**
     * Alias target of the "tag" type: tags are stored upper-cased and read lower-cased.
     */
    static class Tag {
    }

    /**
     * Upper-cases a value when binding it and lower-cases it when reading; BaseTypeHandler calls
     * setNonNullParameter only for non-null parameters.
     */
    public static class TagTypeHandler extends BaseTypeHandler<String> {
        @Override
        public void setNonNullParameter(PreparedStatement ps, int i, String parameter, JdbcType jdbcType) throws SQLException {
            ps.setString(i, parameter.toUpperCase());
        }

        @Override
        public String getNullableResult(ResultSet rs, String columnName) throws SQLException {
            return rs.getString(columnName).toLowerCase();
        }

        @Override
        public String getNullableResult(ResultSet rs, int columnIndex) throws SQLException {
            return rs.getString(columnIndex).toLowerCase();
        }

        @Override
        public String getNullableResult(CallableStatement cs, int columnIndex) throws SQLException {
            return cs.getString(columnIndex).toLowerCase();
        }
    }

    public static class RemarkedMember extends Member {
        private String remark;

        @Transient
        public String getRemark() { return remark; }
        public void setRemark(String remark) { this.remark = remark; }
    }

    public static class AgedMember extends Member implements IBaseEntity {
        public void beforeInsert() { setAge(18); }
        public void beforeUpdate() { }
        public String[] getInsertFields() { return null; }
        public String[] getUpdateFields() { return null; }
    }

    private static GenericApplicationContext context;
    private static MybatisPageInterceptor pageInterceptor;
    private static MemberMapper mapper;
    private JdbcTemplate jdbc;

    @BeforeAll
    static void createContext() {
        Configuration configuration = new Configuration();
        configuration.getTypeAliasRegistry().registerAlias("tag", Tag.class);
        // Registers the handler under Tag, the class the tag alias resolves to; the raw casts are
        // needed because the handler is typed String while the key is Tag.
        configuration.getTypeHandlerRegistry().register((Class) Tag.class, (TypeHandler) new TagTypeHandler());
        BaseMapperInterceptor baseMapperInterceptor = new BaseMapperInterceptor(true);
        // Must match the namespace the scanner registers the mappers under in MybatisContext.
        baseMapperInterceptor.setNamespace(MybatisContext.NAMESPACE);
        pageInterceptor = new MybatisPageInterceptor(true, 1000L);
        context = MybatisContext.create(configuration, pageInterceptor, new MybatisQueryFixInterceptor(), baseMapperInterceptor);
        mapper = context.getBean(MemberMapper.class);
    }

    @AfterAll
    static void closeContext() {
        // Only the type handler test creates pet, so it is dropped here, before dropTables closes
        // the context.
        new JdbcTemplate(context.getBean(DataSource.class)).execute("drop table if exists pet");
        MybatisContext.dropTables(context);
    }

    @BeforeEach
    void resetTables() {
        jdbc = MybatisContext.resetTables(context);
    }

    private String remarkOf(String name) {
        // Reads remark through plain JDBC because Member has no remark field; queryForObject
        // throws unless exactly one row has that name.
        return jdbc.queryForObject("select remark from member where name = ?", String.class, name);
    }

    @SuppressWarnings("unchecked")
    private static <T> T advise(Object mapperBean, org.aopalliance.intercept.MethodInterceptor interceptor) {
        ProxyFactory proxyFactory = new ProxyFactory(mapperBean);
        proxyFactory.addAdvice(interceptor);
        return (T) proxyFactory.getProxy();
    }

    @Test
    void runsJdbcBatchesForMapperBatchMethods() {
        BaseMapperJdbcBatchInterceptor interceptor = new BaseMapperJdbcBatchInterceptor();
        // The batch interceptor gets its own JdbcDao on the context's DataSource with the MySQL
        // dialect, and only calls made on the advised proxy pass through it.
        interceptor.setJdbcDao(new JdbcDao(context.getBean(DataSource.class), Databases.camelCase(""), new MySQLDialect()));
        MemberJdbcMapper jdbcMapper = advise(context.getBean(MemberJdbcMapper.class), interceptor);

        Member fay = new Member("fay", 60, 1L);
        Member gus = new Member("gus", 61, 2L);
        // The returned ids follow the list order and are also written back into the entities,
        // which the next two assertions check.
        Long[] ids = jdbcMapper.batchAddByJdbc(new BatchInsertParam(Arrays.asList(fay, gus)));
        assertEquals(jdbc.queryForObject("select id from member where name = 'fay'", Long.class), ids[0]);
        assertEquals(ids[1], gus.getId());
        Member hal = new Member("hal", 62, 1L);
        // createBatch pairs each map with an entity by position, so hal gets remark h and ivy gets
        // remark i.
        MybatisExtHelper.putExt(ParamExt.createBatch(Member.class, Arrays.asList(ImmutableMap.of("remark", "h"), ImmutableMap.of("remark", "i"))));
        jdbcMapper.batchAddByJdbc(new BatchInsertParam(Arrays.asList(hal, new Member("ivy", 63, 1L))));
        assertEquals(jdbc.queryForObject("select id from member where remark = 'h'", Long.class), hal.getId());

        fay.setAge(70);
        gus.setAge(71);
        // Each entity matches one row by id, giving an update count of 1 per entity.
        assertArrayEquals(new int[]{1, 1}, jdbcMapper.batchUpdateByJdbc(new BatchUpdateParam(Arrays.asList(fay, gus)).eqField("id")));
        assertEquals(Arrays.asList(70, 71), mapper.listForInteger(new QueryParam("age").gt("age", 60).in("name", new Object[]{"fay", "gus"}).asc("age")));
        assertThrows(IllegalArgumentException.class,
                () -> jdbcMapper.batchUpdateByJdbc(new BatchUpdateParam(Arrays.asList(fay, gus), true).eqField("id")));
    }

    @Test
    void writesExtensionFieldsPutBeforeTheCall() throws Exception {
        // The ext set here applies to the following add and writes the remark column, which Member
        // itself lacks.
        MybatisExtHelper.putExt(ParamExt.create(Member.class, ImmutableMap.of("remark", "added")));
        mapper.add(new InsertParam(new Member("fay", 60, 1L)));
        assertEquals("added", remarkOf("fay"));

        Member bob = mapper.get(new QueryParam().eq("name", "bob"));
        MybatisExtHelper.putExt(ParamExt.create(Member.class, ImmutableMap.of("remark", "updated")));
        mapper.update(new UpdateParam(bob).eqField("id"));
        assertEquals("updated", remarkOf("bob"));
        // A filter on remark works even though Member has no remark property.
        assertEquals(1, mapper.count(new QueryParam().eq("remark", "updated")));

        MybatisExtHelper.putExt(ParamExt.createBatch(Member.class, Arrays.asList(ImmutableMap.of("remark", "g"), ImmutableMap.of("remark", "h"))));
        // For each entity the SQL value stores #{age} * 10 instead of the bound age, so hal's 2 is
        // stored as 20.
        mapper.batchAdd(new BatchInsertParam(Arrays.asList(new Member("gus", 1, 1L), new Member("hal", 2, 1L))).addSqlValue("age", "#{age} * 10"));
        assertEquals("h", remarkOf("hal"));
        assertEquals(20, mapper.getForInteger(new QueryParam("age").eq("name", "hal")));

        List<Member> pair = mapper.list(new QueryParam().in("name", new Object[]{"cat", "dan"}).asc("name"));
        MybatisExtHelper.putExt(ParamExt.createBatch(Member.class, Arrays.asList(ImmutableMap.of("remark", "c"), ImmutableMap.of("remark", "d"))));
        mapper.batchUpdate(new BatchUpdateParam(pair).eqField("id"));
        assertEquals("d", remarkOf("dan"));
        // Six rows now have a remark: fay, bob, gus, hal, cat and dan; ann and eve still have
        // none.
        assertEquals(6, mapper.count(new QueryParam().notNvl("remark")));

        // The type from extend implements IEntityExt. Its ext map supplies remark when putExt
        // names only the field, with no value.
        Member extended = (Member) IEntityExt.extend(Member.class).newInstance();
        extended.setName("ivy");
        ((IEntityExt) extended).setExt(ImmutableMap.of("remark", "generated"));
        MybatisExtHelper.putExt(ParamExt.create(Member.class, "remark"));
        mapper.add(new InsertParam((Member) extended));
        assertEquals("generated", remarkOf("ivy"));
        // an ext key that names an entity field replaces its value and is not listed twice
        mapper.add(InsertExtParam.ofEntity(new Member("x", 1, 1L), ImmutableMap.of("name", "jay", "remark", "j")));
        assertEquals("j", remarkOf("jay"));
        // The batch form takes one map per entity, and the override of name applies there too.
        mapper.batchAdd(BatchInsertExtParam.ofEntity(Arrays.asList(new Member("x", 2, 1L)), Arrays.asList(ImmutableMap.of("name", "kay", "remark", "k"))));
        assertEquals("k", remarkOf("kay"));
        // With a null ext list, ofEntity still runs AgedMember's beforeInsert, so 18 sits in the
        // insert values at the index of the age field.
        BatchInsertExtParam aged = BatchInsertExtParam.ofEntity(Arrays.asList(new AgedMember()), null);
        assertEquals(18, aged.getInsertValues().get(0)[Arrays.asList(aged.getInsertFields()).indexOf("age")]);

        List<IExtensibleParam> handled = new ArrayList<>();
        // Records each single-entity param it is given and returns it unchanged; batch params pass
        // through without being recorded.
        IExtParamHandler handler = new IExtParamHandler() {
            @Override
            public IExtensibleParam onExt(IExtensibleParam param) {
                handled.add(param);
                return param;
            }

            @Override
            public IBatchExtensibleParam onBatchExt(IBatchExtensibleParam param) {
                return param;
            }
        };
        // The registry is global, so the handler is unregistered in finally to keep it out of
        // other tests.
        ExtParamHandlerRegistry.register(handler);
        try {
            RemarkedMember ann = new RemarkedMember();
            ann.setId(mapper.get(new QueryParam().eq("name", "ann")).getId());
            ann.setName("ann");
            ann.setRemark("transient");
            // remark's getter is marked @Transient, yet with putExt naming remark the value still
            // reaches the column.
            UpdateParam update = new UpdateParam(Member.class, ann, true).eqField("id");
            MybatisExtHelper.putExt(ParamExt.create(Member.class, "remark"));
            mapper.update(update);
            assertEquals("transient", remarkOf("ann"));
            // The handler saw exactly one param, the update itself.
            assertEquals(Arrays.asList(update), handled);
        } finally {
            ExtParamHandlerRegistry.unregister(handler);
        }
    }

    @Test
    void bindsAndReadsTypedFieldsThroughTheirTypeHandler() {
        jdbc.execute("drop table if exists pet");
        // kind is stored upper-case, the way TagTypeHandler binds values.
        jdbc.execute("create table pet (id bigint auto_increment primary key, name varchar(30), kind varchar(30))");
        jdbc.execute("insert into pet (name, kind) values ('tom', 'CAT'), ('rex', 'DOG')");
        PetMapper petMapper = context.getBean(PetMapper.class);

        // The filter value is cat, while the stored value is CAT; the result's kind reads cat,
        // which matches the handler's upper-case binding and lower-case reading.
        List<Pet> cats = petMapper.list(new QueryParam().eq("kind", "cat"));
        assertEquals(1, cats.size());
        assertEquals("tom", cats.get(0).getName());
        assertEquals("cat", cats.get(0).getKind());
        assertEquals(1, petMapper.count(new QueryParam().in("kind", Arrays.asList("dog", "bird"))));
        assertEquals(0, petMapper.count(new QueryParam().eq("kind", new TypeValue(null, "tag", String.class))));
    }

    @Test
    void pagesWithPageHelperAndSkipsTheCountOfLargeTables() {
        for (int i = 0; i < 20; i++) {
            // The 20 rows added to the five seeded ones make 25; analyze table refreshes MariaDB's
            // statistics for member.
            jdbc.update("insert into member (name, age, dept_id) values (?, ?, 3)", "m" + i, i);
        }
        jdbc.execute("analyze table member");

        // Page 2 of size 10 starts at the 11th row by id. Ids 1 to 5 are the seeded members and
        // ids 6 onward are m0, m1 and so on, so the 11th row is m5.
        PageHelper.startPage(2, 10);
        Page<Member> page = (Page<Member>) mapper.list(new QueryParam().asc("id"));
        assertEquals(25, page.getTotal());
        assertEquals(10, page.size());
        assertEquals("m5", page.get(0).getName());

        // With max page 5, asking for page 6 fails, and the IllegalArgumentException arrives
        // wrapped by the mapper call.
        pageInterceptor.setMaxPage(5);
        try {
            PageHelper.startPage(6, 10);
            Exception refused = assertThrows(Exception.class, () -> mapper.list(new QueryParam()));
            assertTrue(MybatisMapperTest.hasCause(refused, IllegalArgumentException.class));
        } finally {
            pageInterceptor.setMaxPage(100000);
        }

        // The function reports 10 for member and null for any other table; while it is set, the
        // page total no longer equals the real 25. It is cleared in finally.
        OdyPageDialectHelper.setTableMaxCountFunction(table -> "member".equals(table) ? 10L : null);
        try {
            PageHelper.startPage(1, 10);
            Page<Member> uncounted = (Page<Member>) mapper.list(new QueryParam().asc("id"));
            assertEquals(10, uncounted.size());
            assertNotEquals(25, uncounted.getTotal());
        } finally {
            OdyPageDialectHelper.setTableMaxCountFunction(null);
        }
    }

    @Test
    void encodesStringValuesOfSelectsBeforeBinding() {
        // Inserts o'neil and o''neil; each apostrophe is doubled inside the SQL literal.
        jdbc.update("insert into member (name) values ('o''neil'), ('o''''neil')");

        // Searching for o'neil finds only the row o''neil, so the apostrophe in the bound value is
        // doubled before it reaches the database.
        List<String> found = mapper.listForString(new QueryParam("name").eq("name", "o'neil"));
        assertEquals(Arrays.asList("o''neil"), found);
    }

    @Test
    void putsTheMapperEntityClassIntoQueryParams() {
        // The XML interceptor is wrapped as advice around the mapper bean, and after countAll the
        // param carries the mapper's entity class, Member.
        MemberMapper advised = advise(mapper, new BaseMapperXmlInterceptor());
        QueryParam param = new QueryParam();

        assertEquals(5, advised.countAll(param));
        assertEquals(Member.class, param.getEntityClass());
    }
}
