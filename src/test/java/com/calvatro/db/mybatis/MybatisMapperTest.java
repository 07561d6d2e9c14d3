/*
 * Runs the generic mapper methods through a context whose only plugin is a BaseMapperInterceptor.
 * It covers counts and typed selects, filter operators, entity queries with joins, subqueries,
 * unions and nested results, then inserts with generated ids and SQL values, upserts, updates and
 * deletes. Tables are reset before each test, so every expected count starts from five members:
 * ann 20 and bob 30 in dept 1, and cat 40, dan with no age and eve 50 in dept 2. hasCause is
 * shared with the interceptor tests.
 */
package com.calvatro.db.mybatis;

import com.calvatro.db.mybatis.interceptor.BaseMapperInterceptor;
import com.calvatro.db.mybatis.mappers.MemberDeptMapper;
import com.calvatro.db.mybatis.mappers.MemberMapper;
import com.calvatro.db.mybatis.type.MybatisTypeHandler;
import com.calvatro.db.mybatis.type.TypeValue;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.scripting.xmltags.DynamicSqlSource;
import org.apache.ibatis.session.Configuration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The generic mapper jobs, each through a mapper bean of a Spring context on MariaDB.
 */
class MybatisMapperTest {

    /**
     * Department result whose members list nestCollection fills from joined member rows.
     */
    public static class DeptMembers extends MemberDept {
        private List<MemberView> members;

        public List<MemberView> getMembers() { return members; }
        public void setMembers(List<MemberView> members) { this.members = members; }
    }

    private static GenericApplicationContext context;
    private static MemberMapper mapper;
    private JdbcTemplate jdbc;

    @BeforeAll
    static void createContext() {
        BaseMapperInterceptor interceptor = new BaseMapperInterceptor();
        interceptor.setNamespace(MybatisContext.NAMESPACE);
        context = MybatisContext.create(new Configuration(), interceptor);
        mapper = context.getBean(MemberMapper.class);
    }

    @AfterAll
    static void closeContext() {
        MybatisContext.dropTables(context);
    }

    @BeforeEach
    void resetTables() {
        jdbc = MybatisContext.resetTables(context);
    }

    private static List<String> names(List<? extends Object> rows) {
        // Accepts only Member or MemberView rows; any other row type fails on the cast.
        return rows.stream().map(row -> row instanceof Member ? ((Member) row).getName() : ((MemberView) row).getName()).collect(Collectors.toList());
    }

    private long idOf(String name) {
        return jdbc.queryForObject("select id from member where name = ?", Long.class, name);
    }

    @Test
    void wiresMapperBeansThroughThisPackagesFactoryBean() {
        Configuration configuration = MybatisContext.getConfiguration(context);
        // The & prefix asks Spring for the factory bean itself rather than the mapper it produces.
        assertTrue(context.getBean("&memberMapper") instanceof MapperFactoryBean);
        assertTrue(configuration.getMappedStatement(MemberMapper.class.getName() + ".list").getSqlSource() instanceof DynamicSqlSource);
        assertTrue(configuration.getInterceptors().stream().anyMatch(i -> i instanceof BaseMapperInterceptor));
        // TypeValue's alias and handler are present even though create was given a bare
        // Configuration.
        assertEquals(TypeValue.class, configuration.getTypeAliasRegistry().resolveAlias("typevalue"));
        assertTrue(configuration.getTypeHandlerRegistry().getTypeHandler(TypeValue.class) instanceof MybatisTypeHandler);
        assertEquals(5, mapper.count(new QueryParam()));
    }

    @Test
    void selectsWithQueryParams() {
        assertEquals(3, mapper.count(new QueryParam().eq("deptId", 2L)));
        // The distinct deptId values are 1 and 2.
        assertEquals(2, mapper.count(new QueryParam("deptId").distinct()));
        // Ages above 25 are bob 30, cat 40 and eve 50; dan's null age fails the comparison.
        assertEquals(Arrays.asList("bob", "cat", "eve"), names(mapper.list(new QueryParam().gt("age", 25).asc("name"))));
        assertEquals(30, mapper.get(new QueryParam().eq("name", "bob")).getAge());
        QueryParam source = new QueryParam().eq("name", "bob");
        // The copy takes source's filters, and excluding age on the copy must leave source
        // unchanged, so source still selects age.
        new QueryParam().fromFilterParam(source).excludeSelectFields("age");
        assertEquals(30, mapper.get(source).getAge());

        // Map keys are the field names, and ann comes first among the dept 1 members sorted by
        // name.
        List<Map<String, Object>> maps = mapper.listForMap(new QueryParam("name", "age").withSelectAsAlias().eq("deptId", 1L).asc("name"));
        assertEquals(ImmutableMap.of("name", "ann", "age", 20), maps.get(0));
        assertEquals(ImmutableMap.of("n", "bob"), mapper.getForMap(new QueryParam().select("name").alias("name", "n").eq("age", 30)));

        assertEquals("bob", mapper.getForString(new QueryParam("name").eq("age", 30)));
        assertEquals(2L, mapper.getForLong(new QueryParam("deptId").eq("name", "cat")));
        assertEquals(40, mapper.getForInteger(new QueryParam("age").eq("name", "cat")));
        // The sum of the four non-null ages is 20 + 30 + 40 + 50 = 140.
        assertEquals(0, new BigDecimal(140).compareTo(mapper.getForBigDecimal(new QueryParam().selectExpression("sum(${age})", "s"))));
        assertNotNull(mapper.getForDate(new QueryParam("createTime").eq("name", "ann")));
        // Dept 2 rows with id above 3 are dan (4) and eve (5), which become eve, dan by descending
        // name.
        assertEquals(Arrays.asList("eve", "dan"), mapper.listForString(new QueryParam("name").eq("deptId", 2L).desc("name").gt("id", 3L)));
        assertEquals(Arrays.asList(1L, 2L), mapper.listForLong(new QueryParam("deptId").distinct().asc("deptId")));
        assertEquals(Arrays.asList(50, 40), mapper.listForInteger(new QueryParam("age").gte("age", 40).desc("age")));
        // Ages below 40 are ann and bob; dan's null age does not qualify.
        assertEquals(2, mapper.listForBigDecimal(new QueryParam("age").lt("age", 40)).size());
        assertEquals(1, mapper.listForDate(new QueryParam("createTime").notNvl("createTime")).size());

        List<Map<String, Object>> groups = mapper.listForMap(new QueryParam().selectExpression("${deptId}", "d").selectExpression("count(*)", "c")
                .groupBy("deptId").having("count(*) > 2"));
        // Dept 1 has two members and dept 2 has three, so only dept 2 passes having count(*) > 2.
        assertEquals(1, groups.size());
        assertEquals(2L, ((Number) groups.get(0).get("d")).longValue());
        // With false the order is descending, and ifnull turns dan's null age into 0, so the order
        // runs eve 50, cat 40, bob 30, ann 20, dan 0.
        assertEquals(Arrays.asList("eve", "cat", "bob", "ann", "dan"), names(mapper.list(new QueryParam().orderByExpression("ifnull(${age}, 0)", false))));
        // The map is reachable as param in the SQL; ages above 30 are cat and eve.
        assertEquals(Arrays.asList("cat", "eve"), mapper.listMapBySql("select name from member where age > #{param.age} order by name",
                ImmutableMap.of("age", 30)).stream().map(m -> m.get("name")).collect(Collectors.toList()));
    }

    @Test
    void rendersEachFilterOperatorWithItsValues() {
        assertEquals(4, mapper.count(new QueryParam().neq("name", "ann")));
        assertEquals(3, mapper.count(new QueryParam().gte("age", 30).lte("age", 50)));
        // Between 25 and 45 lie bob 30 and cat 40.
        assertEquals(2, mapper.count(new QueryParam().bt("age", 25, 45)));
        assertEquals(1, mapper.count(new QueryParam().nvl("age")));
        assertEquals(4, mapper.count(new QueryParam().notNvl("age")));
        assertEquals(2, mapper.count(new QueryParam().in("name", Arrays.asList("ann", "eve"))));
        assertEquals(3, mapper.count(new QueryParam().notIn("name", new Object[]{"ann", "eve"})));
        assertEquals(1, mapper.count(new QueryParam().likePrefix("name", "ca")));
        // Names ending in n are ann and dan; the same two are excluded by notLike %n on the next
        // line.
        assertEquals(2, mapper.count(new QueryParam().likeSuffix("name", "n")));
        assertEquals(3, mapper.count(new QueryParam().notLike("name", "%n")));
        assertEquals(2, mapper.count(new QueryParam().eq("name", "ann").or().eq("name", "bob")));
        // The bracketed OR is ANDed with deptId = 2, so ann in dept 1 drops out and only cat is
        // counted.
        assertEquals(1, mapper.count(new QueryParam().eq("deptId", 2L).orBracket(Filter.eq("name", "cat"), Filter.eq("name", "ann"))));
        QueryParam split = new QueryParam();
        split.setInBatchSize(2);
        // The three names are split into batches of two and stay grouped with deptId = 1, so ann
        // and bob match through dept 1 and eve matches only through age 50, giving 3.
        assertEquals(3, mapper.count(split.in("name", new Object[]{"ann", "bob", "eve"}).eq("deptId", 1L).or().eq("age", 50)));
        // The right side is a SQL expression: dept 1 compares age with 25 and dept 2 with 50, so
        // only bob (30 > 25) passes; eve's 50 is not greater than 50.
        assertEquals(1, mapper.count(new QueryParam().filterField("age", Filter.Operator.GT, "dept_id * 25")));
    }

    @Test
    void skipsNullValueFiltersOnlyWhenAsked() {
        assertEquals(0, mapper.count(new QueryParam().eq("name", null)));
        // With skipping on, the null, empty and blank values all drop their filters, leaving no
        // condition, so all five rows count.
        assertEquals(5, mapper.count(new QueryParam().withSkipNullValueFilter(true).eq("name", null).like("name", "").eq("age", " ")));
        // nvl takes no value, so it survives the skip and matches dan.
        assertEquals(1, mapper.count(new QueryParam().withSkipNullValueFilter(true).eq("name", null).nvl("age")));
    }

    @Test
    void queriesEntitiesIntoOtherResultClasses() {
        MemberView bob = mapper.getForEntity(new EntityQueryParam(Member.class).eq("name", "bob").withResultClass(MemberView.class));
        assertEquals("bob", bob.getName());

        // The d.name filter and the selected deptName refer to the joined department alias d; ops
        // members aged 40 or more are cat and eve.
        EntityQueryParam main = new EntityQueryParam(Member.class, "m").select("name").eq("d.name", "ops").gte("age", 40);
        main.join(new EntityQueryParam(MemberDept.class, "d").select("name", "deptName")).on("deptId", "id");
        List<MemberView> joined = mapper.listForEntity(main.asc("name").withResultClass(MemberView.class));
        assertEquals(Arrays.asList("cat", "eve"), names(joined));
        assertEquals("ops", joined.get(0).getDeptName());
        // The copy returns the same names, so its filter on d.name still resolves against the
        // join.
        EntityQueryParam copy = new EntityQueryParam(Member.class, "m").fromFilterParam(main);
        assertEquals(Arrays.asList("cat", "eve"), names(mapper.listForEntity(copy)));

        EntityQueryParam in = new EntityQueryParam(Member.class, "m").select("name").asc("name");
        // deptId must be in the ids of departments named dev, which leaves ann and bob.
        in.in(new EntityQueryParam(MemberDept.class, "s").eq("name", "dev"), "deptId", "id");
        assertEquals(Arrays.asList("ann", "bob"), names(mapper.listForEntity(in)));

        EntityQueryParam exists = new EntityQueryParam(Member.class, "m").select("name").gt("age", 20).asc("name");
        // Of the dev members only bob is older than 20, since ann is exactly 20.
        exists.exists(new EntityQueryParam(MemberDept.class, "e").eq("name", "dev")).on("deptId", "id");
        assertEquals(Arrays.asList("bob"), names(mapper.listForEntity(exists)));

        // the exists query joins m2, which joins d2 in turn
        EntityQueryParam m2 = new EntityQueryParam(Member.class, "m2");
        m2.join(new EntityQueryParam(MemberDept.class, "d2").eq("name", "dev")).on("deptId", "id");
        EntityQueryParam e = new EntityQueryParam(MemberDept.class, "e");
        e.join(m2).on("id", "deptId");
        EntityQueryParam nestedExists = new EntityQueryParam(Member.class, "m").select("name").asc("name");
        nestedExists.exists(e).on("deptId", "id");
        // e is tied to m by deptId = id, e joins m2, and m2's department d2 must be dev, so only
        // dept 1 members remain.
        assertEquals(Arrays.asList("ann", "bob"), names(mapper.listForEntity(nestedExists)));

        // The outer alias o selects from the inner query i, which keeps ages above 30: cat and
        // eve.
        EntityQueryParam fromSub = new EntityQueryParam(new EntityQueryParam(Member.class, "i").gt("age", 30), "o").select("name").desc("name");
        assertEquals(Arrays.asList("eve", "cat"), names(mapper.listForEntity(fromSub.withResultClass(MemberView.class))));

        EntityQueryParam union = new EntityQueryParam(Member.class).select("name").eq("deptId", 1L);
        union.union(new EntityQueryParam(Member.class).select("name").eq("name", "eve")).desc("name");
        // The descending order covers all the combined rows, so eve from the second query sorts
        // ahead of bob and ann.
        assertEquals(Arrays.asList("eve", "bob", "ann"), names(mapper.listForEntity(union.withResultClass(MemberView.class))));

        EntityQueryParam nested = new EntityQueryParam(Member.class, "m").select("name").eq("name", "cat");
        nested.join(new EntityQueryParam(MemberDept.class, "d").select("id", "dept_id").select("name", "dept_name")).on("deptId", "id");
        // The joined columns are aliased dept_id and dept_name, and nestObject maps those aliases
        // onto the id and name of the dept property.
        nested.withResultType(MemberView.class).nestObject("dept", MemberDept.class, ImmutableMap.of("id", "dept_id", "name", "dept_name"));
        MemberView cat = mapper.getForEntity(nested);
        assertEquals("cat", cat.getName());
        assertEquals("ops", cat.getDept().getName());
        assertEquals(2L, cat.getDept().getId());

        EntityQueryParam depts = new EntityQueryParam(MemberDept.class, "d").selects("id", "name").asc("id");
        depts.join(new EntityQueryParam(Member.class, "m").select("name", "m_name")).on("id", "deptId");
        depts.withResultType(DeptMembers.class).nestCollection("members", List.class, MemberView.class, ImmutableMap.of("name", "m_name"));
        List<DeptMembers> groups = context.getBean(MemberDeptMapper.class).listForEntity(depts);
        assertEquals(Arrays.asList("dev", "ops"), groups.stream().map(MemberDept::getName).collect(Collectors.toList()));
        // Members come back grouped under their department; the ops group is compared as a set
        // because the query does not order members inside a group.
        assertEquals(new HashSet<>(Arrays.asList("cat", "dan", "eve")), new HashSet<>(names(groups.get(1).getMembers())));
    }

    @Test
    void insertsWithGeneratedIdsUpsertsAndSqlValues() {
        Member fay = new Member("fay", 60, 1L);
        mapper.add(new InsertParam(fay));
        // add writes the generated id back into fay.
        assertEquals(idOf("fay"), fay.getId());

        assertEquals(2, mapper.batchAdd(new BatchInsertParam(Arrays.asList(new Member("gus", 1, 1L), new Member("hal", 2, 2L)))));
        // Five seeded members plus fay, gus and hal make 8.
        assertEquals(8, mapper.count(new QueryParam()));

        Member ann = mapper.get(new QueryParam().eq("name", "ann"));
        ann.setAge(21);
        mapper.upsert(new UpsertParam(ann));
        Member bob = mapper.get(new QueryParam().eq("name", "bob"));
        bob.setAge(31);
        mapper.batchUpsert(new BatchUpsertParam(Arrays.asList(bob, new Member("ivy", 3, 1L))));
        assertEquals(Arrays.asList(21, 31, 3), mapper.listForInteger(new QueryParam("age").in("name", new Object[]{"ann", "bob", "ivy"}).asc("name")));
        // bob is updated and ivy is inserted, so the count rises from 8 to 9.
        assertEquals(9, mapper.count(new QueryParam()));

        // The list is exposed to the foreach as insertList.
        mapper.batchAddBySQL("insert into member (name, age) values <foreach collection=\"insertList\" item=\"m\" separator=\",\">(#{m.name}, #{m.age})</foreach>",
                Arrays.asList(ImmutableMap.of("name", "jon", "age", 4), ImmutableMap.of("name", "kim", "age", 5)));
        assertEquals(11, mapper.count(new QueryParam()));

        // age is null on the bean, so the SQL value supplies it: deptId 7 + 10 = 17.
        mapper.add(new InsertParam(new Member("lee", null, 7L)).addSqlValue("createTime", "now()").addSqlValue("age", "#{deptId} + 10"));
        Member lee = mapper.get(new QueryParam().eq("name", "lee"));
        assertEquals(17, lee.getAge());
        assertNotNull(lee.getCreateTime());

        Member cat = mapper.get(new QueryParam().eq("name", "cat"));
        cat.setAge(99);
        cat.setDeptId(1L);
        // On the existing row, deptId changes to 1 while age is kept out of the update and stays
        // 40.
        mapper.upsert(new UpsertParam(cat).excludeUpdateFields("age"));
        assertEquals(Arrays.asList(40L, 1L), Arrays.asList(mapper.getForLong(new QueryParam("age").eq("name", "cat")), mapper.getForLong(new QueryParam("deptId").eq("name", "cat"))));
        Member eve = mapper.get(new QueryParam().eq("name", "eve"));
        eve.setAge(98);
        eve.setDeptId(1L);
        // Only deptId is updated, so eve's age stays 50.
        mapper.upsert(new UpsertParam(eve).withUpdateFields("deptId"));
        assertEquals(Arrays.asList(50L, 1L), Arrays.asList(mapper.getForLong(new QueryParam("age").eq("name", "eve")), mapper.getForLong(new QueryParam("deptId").eq("name", "eve"))));

        mapper.batchAdd(new BatchInsertParam(Arrays.asList(new Member("mo", 1, 1L), new Member("ned", 2, 2L)))
                .addSqlValue("age", "#{age} * 10").addSqlValue("deptId", "#{deptId} + 5").addSqlValue("id", "#{id}"));
        Member ned = mapper.get(new QueryParam().eq("name", "ned"));
        assertEquals(Arrays.asList(20, 7L), Arrays.asList(ned.getAge(), ned.getDeptId()));
        ned.setAge(3);
        // ned's age of 3 is excluded from the update and stays 20, while deptId becomes 7 + 5 =
        // 12; oz is inserted with 4 * 10 = 40.
        mapper.batchUpsert(new BatchUpsertParam(Arrays.asList(ned, new Member("oz", 4, 1L)))
                .addSqlValue("age", "#{age} * 10").addSqlValue("deptId", "#{deptId} + 5").addSqlValue("id", "#{id}")
                .excludeUpdateFields("age"));
        assertEquals(Arrays.asList(20, 40), mapper.listForInteger(new QueryParam("age").in("name", new Object[]{"ned", "oz"}).asc("name")));
        assertEquals(12L, mapper.getForLong(new QueryParam("deptId").eq("name", "ned")));
        // each entity's SqlValues keep its own arguments
        BatchUpsertParam two = new BatchUpsertParam(Arrays.asList(new Member("pam", 5, 1L), new Member("quin", 6, 1L))).addSqlValue("age", "#{age} * 10");
        Map<String, SqlValue> first = BatchUpsertParam.getSqlValues(two, two.getEntities()[0]);
        // Computing the second entity's values must leave the first map holding pam's age 5, not
        // quin's 6.
        BatchUpsertParam.getSqlValues(two, two.getEntities()[1]);
        assertEquals(Arrays.asList(5), first.get("age").getArgs());
    }

    @Test
    void updatesAndDeletesAndRefusesUpdatesWithoutFilters() {
        Member ann = mapper.get(new QueryParam().eq("name", "ann"));
        ann.setAge(22);
        assertEquals(1, mapper.update(new UpdateParam(ann).eqField("id")));
        // updateField returns a row count of 1, so the product is 99.
        assertEquals(99, mapper.updateField(new UpdateFieldParam("age", 99).eq("name", "bob")) * 99);
        Member cat = mapper.get(new QueryParam().eq("name", "cat"));
        Member dan = mapper.get(new QueryParam().eq("name", "dan"));
        cat.setAge(41);
        dan.setAge(42);
        mapper.batchUpdate(new BatchUpdateParam(Arrays.asList(cat, dan)).eqField("id"));
        // The map is exposed to the statement as item.
        mapper.updateBySQL("update member set age = #{item.age} where name = #{item.name}", ImmutableMap.of("age", 51, "name", "eve"));
        // Sorted by name, the ages are ann, bob, cat, dan, eve after the four updates above.
        assertEquals(Arrays.asList(22, 99, 41, 42, 51), mapper.listForInteger(new QueryParam("age").asc("name")));

        assertEquals(2, mapper.delete(new QueryParam().in("name", new Object[]{"dan", "eve"})));
        assertEquals(new HashSet<>(Arrays.asList("ann", "bob", "cat")), new HashSet<>(mapper.listForString(new QueryParam("name"))));

        // An update with no filter is refused, and the cause chain holds an
        // InvalidDataAccessResourceUsageException.
        Exception refused = assertThrows(Exception.class, () -> mapper.updateField(new UpdateFieldParam("age", 1)));
        assertTrue(hasCause(refused, InvalidDataAccessResourceUsageException.class));
        // This context has a single plugin, so index 0 is the BaseMapperInterceptor; the setting
        // is put back in finally.
        BaseMapperInterceptor interceptor = (BaseMapperInterceptor) MybatisContext.getConfiguration(context).getInterceptors().get(0);
        interceptor.setAllowUpdateWithoutFilter(true);
        try {
            // All three remaining rows are updated once filterless updates are allowed.
            assertEquals(3, mapper.updateField(new UpdateFieldParam("age", 1)));
        } finally {
            interceptor.setAllowUpdateWithoutFilter(false);
        }

        // Both a DeleteParam with an entity class and a plain WhereParam delete through the member
        // mapper.
        assertEquals(1, mapper.delete(new DeleteParam(Member.class).eq("name", "cat")));
        assertEquals(1, mapper.delete(new WhereParam().eq("name", "bob")));
        assertEquals(Arrays.asList("ann"), mapper.listForString(new QueryParam("name")));
    }

    static boolean hasCause(Throwable e, Class<? extends Throwable> type) {
        // Checks e itself first, then each cause in turn, and returns false once the chain ends.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
