/*
 * Integration tests of the entity DAO against real SQL. Before each test, the member and
 * member_dept tables on MariaDB are created fresh with two departments, and a MemberDao is built
 * over a JdbcDao using camel-case names and the MySQL dialect. The tests check insert, update,
 * delete, filtering, paging, projections, joins, subqueries and validation. Some tests build their
 * own HSQLDB memory databases in MySQL or Oracle syntax, each with a dao using the matching
 * dialect. The MariaDB tables are dropped once after all tests.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.Databases;
import com.calvatro.db.jdbc.dialect.HsqlDBDialect;
import com.calvatro.db.jdbc.dialect.IDBDialect;
import com.calvatro.db.jdbc.dialect.MySQLDialect;
import com.calvatro.db.jdbc.dialect.OracleDialect;
import com.calvatro.db.jdbc.validate.RowDataValidateException;
import com.calvatro.db.jdbc.validate.SimpleDataValidator;
import com.calvatro.db.mybatis.Member;
import com.calvatro.db.mybatis.MemberDept;
import com.calvatro.db.query.PageVO;
import com.calvatro.db.query.QueryHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JDBC jobs, each through an EntityDao subclass joined to a JdbcDao, on MariaDB unless named.
 */
class JdbcJobsTest {

    /**
     * A named subclass fixes the entity type to Member in its generic superclass.
     */
    static class MemberDao extends EntityDao<Member> {
    }

    private static final DataSource MARIADB = Databases.mariadb();

    private MemberDao memberDao;

    @BeforeEach
    void setUp() {
        // Dropping and recreating the tables before each test resets the data and the
        // auto-increment ids, so one test's rows are not seen by another. The departments are 1
        // (dev) and 2 (ops).
        Databases.exec(MARIADB, "drop table if exists member", "drop table if exists member_dept",
                "create table member (id bigint auto_increment primary key, name varchar(20) not null, age int, dept_id bigint, create_time datetime)",
                "create table member_dept (id bigint primary key, name varchar(20))",
                "insert into member_dept values (1, 'dev'), (2, 'ops')");
        memberDao = newDao(MARIADB, new MySQLDialect());
    }

    @AfterAll
    static void dropTables() {
        Databases.exec(MARIADB, "drop table if exists member", "drop table if exists member_dept");
    }

    private static MemberDao newDao(DataSource dataSource, IDBDialect dialect) {
        MemberDao dao = new MemberDao();
        // Every dao here uses the namespace jdbc, so camel case turns deptId into dept_id and
        // createTime into create_time.
        dao.setJdbcDao(new JdbcDao(dataSource, Databases.camelCase("jdbc"), dialect));
        return dao;
    }

    private Serializable add(String name, Integer age, long deptId) {
        return memberDao.add(new Member(name, age, deptId));
    }

    private void addFive(MemberDao dao) {
        // These five members are used by most read tests: ann 20 and bob 30 in dept 1; cat 40, dan
        // with no age and eve 50 in dept 2. The trailing id names a field left out of the insert,
        // so the table generates it.
        dao.batchAdd(new Member[]{new Member("ann", 20, 1L), new Member("bob", 30, 1L), new Member("cat", 40, 2L),
                new Member("dan", null, 2L), new Member("eve", 50, 2L)}, "id");
    }

    private static List<String> names(List<Member> members) {
        return members.stream().map(Member::getName).collect(Collectors.toList());
    }

    @Test
    void addsAnEntityAndReadsItBackById() {
        Serializable id = add("ann", 20, 1L);

        // getById takes the key's field name first, then the value that add returned.
        Member members = memberDao.getById("id", id);
        assertEquals("ann", members.getName());
        assertEquals(20, members.getAge());
        // The key comes back as a Serializable and is compared through Number.longValue.
        assertEquals(((Number) id).longValue(), members.getId());
    }

    @Test
    void insertReturnsKeysLeavesOutExcludedFieldsAndMergesGeneratedSql() {
        // Excluding age leaves that column out of the insert, so bob's age stays null although 30
        // was set.
        Serializable[] keys = memberDao.batchAdd(new Member[]{new Member("ann", 20, 1L), new Member("bob", 30, 1L)}, "age");
        assertEquals(2, keys.length);
        assertEquals("ann", memberDao.getById("id", keys[0]).getName());
        assertNull(memberDao.getById("id", keys[1]).getAge());

        // From here on, every add and update also writes createTime and age through SQL
        // expressions instead of bean values.
        memberDao.setValueGenerator(new ValueGenerator() {
            @Override
            public String[] getNames(Class<?> beanClass, boolean add) {
                return new String[]{"createTime", "age"};
            }

            @Override
            public String getSQL(Class<?> beanClass, String name, boolean add) {
                // now() fills createTime, and "? + 1" binds one argument and adds one to it.
                return "createTime".equals(name) ? "now()" : "? + 1";
            }

            @Override
            public Object[] getSqlArgs(Class<?> entityClass, Object entity, boolean add) {
                // The argument is 41 on insert and 9 on update, so age becomes 42 and later 10;
                // cat's own age of 7 is not used.
                return new Object[]{add ? 41 : 9};
            }
        });
        Serializable id = add("cat", 7, 2L);
        Member cat = memberDao.getById("id", id);
        assertNotNull(cat.getCreateTime());
        assertEquals(42, cat.getAge());

        cat.setName("cat2");
        // The update runs the same generator with add false: age is set to 9 + 1, and the name
        // change still goes through.
        memberDao.update(cat, "id");
        assertEquals(10, memberDao.getById("id", id).getAge());
        assertEquals("cat2", memberDao.getById("id", id).getName());
    }

    @Test
    void insertReturnsNullKeysWhereTheTableGeneratesNone() {
        // id is neither an identity column nor a key, so ann's id is set by hand, and bob and cat
        // are stored with a null id.
        DataSource hsqldb = Databases.hsqldb("no_identity", "sql.syntax_mys");
        Databases.exec(hsqldb, "drop table member if exists", "create table member (id bigint, name varchar(20), age int, dept_id bigint, create_time timestamp)");
        MemberDao dao = newDao(hsqldb, new HsqlDBDialect());
        Member ann = new Member("ann", 20, 1L);
        ann.setId(1L);

        // When no key is generated, add returns null and batchAdd returns two null entries, yet
        // all three rows are stored.
        assertNull(dao.add(ann));
        assertArrayEquals(new Serializable[2], dao.batchAdd(new Member[]{new Member("bob", 30, 1L), new Member("cat", 40, 2L)}));
        assertEquals(3, dao.count(Query.EMPTY));
    }

    @Test
    void updatesByKeyByQueryAndOnlyTheNamedFields() {
        Serializable annId = add("ann", 20, 1L);
        Serializable bobId = add("bob", 30, 1L);

        Member ann = memberDao.getById("id", annId);
        ann.setAge(21);
        // An update by key returns the number of rows changed, here one.
        assertEquals(1, memberDao.update(ann, "id"));
        assertEquals(21, memberDao.getById("id", annId).getAge());

        // An update by query writes every field except the excluded id and createTime, so bob's
        // name, age and deptId all change.
        assertEquals(1, memberDao.update(new Member("bo", 31, 2L), new Query().eq("name", "bob"), "id", "createTime"));
        assertEquals(2L, memberDao.getById("id", bobId).getDeptId());

        Member change = new Member("ignored", 99, null);
        change.setId(((Number) annId).longValue());
        // updateFields writes only the listed field age, matched on the key id, so the name
        // "ignored" is not written.
        memberDao.updateFields(change, "id", "age");
        Member updated = memberDao.getById("id", annId);
        assertEquals("ann", updated.getName());
        assertEquals(99, updated.getAge());

        memberDao.updateFields(new Member("ignored", 5, null), new Query().eq("name", "bo"), "age");
        assertEquals("bo", memberDao.getById("id", bobId).getName());
        assertEquals(5, memberDao.getById("id", bobId).getAge());

        Member a = memberDao.getById("id", annId);
        Member b = memberDao.getById("id", bobId);
        a.setName("a");
        b.setName("b");
        // batchUpdate returns one count per bean, in bean order.
        assertArrayEquals(new int[]{1, 1}, memberDao.batchUpdate(new Member[]{a, b}, "id"));
        a.setName("aa");
        a.setAge(1);
        b.setName("bb");
        // Only name is written for both beans, so a's age change to 1 is dropped and the age stays
        // 99.
        memberDao.batchUpdateFields(new Object[]{a, b}, "id", "name");
        assertEquals(Arrays.asList("aa", "bb"), names(memberDao.list(new Query().asc("id"))));
        assertEquals(99, memberDao.getById("id", annId).getAge());
    }

    @Test
    void deletesByIdAndByQuery() {
        Serializable annId = add("ann", 20, 1L);
        add("bob", 30, 1L);
        add("cat", 40, 2L);

        // deleteById removes ann, then the delete by query removes cat of dept 2, leaving only
        // bob.
        memberDao.deleteById("id", annId);
        assertNull(memberDao.getById("id", annId));
        memberDao.delete(new Query().eq("deptId", 2L));
        assertEquals(Arrays.asList("bob"), names(memberDao.list(Query.EMPTY)));
    }

    @Test
    void readsWithFiltersAndSorts() {
        addFive(memberDao);

        assertEquals(30, memberDao.getByUnique("name", "bob").getAge());
        assertEquals("cat", memberDao.get(new Query().eq("age", 40)).getName());
        // neq on deptId gives cat, dan and eve, sorted by name in descending order.
        assertEquals(Arrays.asList("eve", "dan", "cat"), names(memberDao.list(new Query().neq("deptId", 1L).desc("name"))));
        // gt and lt are strict and drop 20 and 50, leaving bob and cat. gte and lte keep those
        // two, giving four, since dan's null age matches neither.
        assertEquals(2, memberDao.count(new Query().gt("age", 20).lt("age", 50)));
        assertEquals(4, memberDao.count(new Query().gte("age", 20).lte("age", 50)));
        // bt between 25 and 45 matches bob at 30 and cat at 40.
        assertEquals(2, memberDao.count(new Query().bt("age", 25, 45)));
        // The pattern from likeLR matches "an" anywhere in the name, as in ann and dan.
        assertEquals(Arrays.asList("ann", "dan"), names(memberDao.list(new Query().like("name", QueryHelper.likeLR("an")).asc("name"))));
        // nvl counts dan, whose age is null; nnvl counts the other four.
        assertEquals(1, memberDao.count(new Query().nvl("age")));
        assertEquals(4, memberDao.count(new Query().nnvl("age")));
        assertEquals(2, memberDao.count(new Query().eq("name", "ann").or().eq("name", "cat")));
        // without the brackets ann would match too
        assertEquals(Arrays.asList("cat"), names(memberDao.list(
                new Query().eq("deptId", 2L).leftBracket().eq("name", "cat").or().eq("name", "ann").rightBracket())));
        assertEquals(Arrays.asList("ann", "cat"), names(memberDao.list(new Query().in("name", new Object[]{"ann", "cat"}).asc("name"))));
        assertEquals(Arrays.asList("bob", "dan", "eve"), names(memberDao.list(new Query().nin("name", new Object[]{"ann", "cat"}).asc("name"))));
    }

    @Test
    void splitsInAndNotInListsLongerThanTheBatchSize() {
        addFive(memberDao);
        // Among 1,500 names, ann sits at index 3 and eve at index 1200, far apart, so both must be
        // found wherever they land in the list.
        Object[] values = IntStream.range(0, 1500).mapToObj(i -> i == 1200 ? "eve" : i == 3 ? "ann" : "x" + i).toArray();

        assertEquals(Arrays.asList("ann", "eve"), names(memberDao.list(new Query().in("name", values).asc("name"))));
        // not-in must leave out both ann and eve even though they sit far apart in the list.
        assertEquals(Arrays.asList("bob", "cat", "dan"), names(memberDao.list(new Query().nin("name", values).asc("name"))));
    }

    @Test
    void pagesOnMariaDbWithTheMySqlDialect() {
        checkPaging(memberDao, new MySQLDialect());
    }

    @Test
    void pagesOnHsqldbWithTheHsqldbDialect() {
        DataSource hsqldb = Databases.hsqldb("paging_mys", "sql.syntax_mys");
        Databases.exec(hsqldb, "drop table member if exists",
                "create table member (id bigint generated by default as identity primary key, name varchar(20) not null, age int, dept_id bigint, create_time timestamp)");
        checkPaging(newDao(hsqldb, new HsqlDBDialect()), new HsqlDBDialect());
    }

    @Test
    void pagesOnTheOracleStandInWithTheOracleDialect() {
        DataSource hsqldb = Databases.hsqldb("paging_ora", "sql.syntax_ora");
        // The table uses Oracle type names such as varchar2 and number, which the Oracle syntax
        // mode accepts.
        Databases.exec(hsqldb, "drop table member if exists",
                "create table member (id bigint generated by default as identity primary key, name varchar2(20) not null, age number(10), dept_id number(19), create_time date)");
        checkPaging(newDao(hsqldb, new OracleDialect()), new OracleDialect());
    }

    /**
     * Paging checks shared by all three databases, on a dao holding the five members. The first
     * argument is a zero-based row offset: listForPage(2, 2) gives the third and fourth names, cat
     * and dan.
     */
    private void checkPaging(MemberDao dao, IDBDialect dialect) {
        addFive(dao);
        // XQuery is built with the dialect under test, and byName is reused for every paged call
        // below.
        XQuery byName = new XQuery(dialect);
        byName.asc("name");

        assertEquals(Arrays.asList("ann", "bob"), names(dao.listForPage(0, 2, byName)));
        assertEquals(Arrays.asList("cat", "dan"), names(dao.listForPage(2, 2, byName)));
        // The page bean carries the full count of five together with eve, the single row left at
        // offset 4.
        PageVO<Member> page = dao.listForPageBean(4, 2, byName);
        assertEquals(5, page.getTotal());
        assertEquals(Arrays.asList("eve"), names(page.getRows()));
        assertEquals(Arrays.asList("bob", "cat"), dao.queryForPage(1, 2, byName, "name", String.class));
        PageVO<String> values = dao.queryForPageBean(0, 1, byName, "name", String.class);
        assertEquals(5, values.getTotal());
        assertEquals(Arrays.asList("ann"), values.getRows());
        // With two fields, each row is a map keyed by field name, with values converted to the
        // listed types.
        PageVO<Map<String, Object>> maps = dao.queryForPageBean(2, 1, byName, new String[]{"name", "age"}, new Class<?>[]{String.class, Integer.class});
        assertEquals("cat", maps.getRows().get(0).get("name"));
        assertEquals(40, maps.getRows().get(0).get("age"));

        // With one selected field, findPage gives plain names; with two fields, each row is an
        // array of two values.
        Query byNameFind = new Query().select("name").from(Member.class).asc("name");
        assertEquals(Arrays.asList("cat", "dan"), dao.findPage(2, 2, byNameFind));
        List<Object[]> rows = dao.findPage(2, 1, new Query().select("name").select("age").from(Member.class).asc("name"));
        assertEquals("cat", rows.get(0)[0]);
        assertEquals(2, rows.get(0).length);

        // With no match, the total is zero and rows stays null rather than an empty list.
        PageVO<Member> none = dao.listForPageBean(0, 2, new Query().eq("name", "nobody"));
        assertEquals(0, none.getTotal());
        assertNull(none.getRows());
    }

    @Test
    void projectsOneFieldWithDistinctAndSeveralFieldsAsMaps() {
        addFive(memberDao);

        // queryForList on a single field returns its values in query order, converted to Long.
        assertEquals(Arrays.asList(1L, 1L, 2L, 2L, 2L), memberDao.queryForList(new Query().asc("id"), "deptId", Long.class));
        // The trailing true makes the values distinct, leaving 1 and 2.
        assertEquals(Arrays.asList(1L, 2L), memberDao.queryForList(new Query().asc("deptId"), "deptId", Long.class, true));
        // Age is requested as Long, so bob's 30 comes back as 30L.
        List<Map<String, Object>> rows = memberDao.queryForList(new Query().eq("deptId", 1L).asc("name"),
                new String[]{"name", "age"}, new Class<?>[]{String.class, Long.class});
        assertEquals(2, rows.size());
        assertEquals("bob", rows.get(1).get("name"));
        assertEquals(30L, rows.get(1).get("age"));
    }

    @Test
    void findsJoinedRowsIntoTwoBeansByColumnPrefix() {
        addFive(memberDao);
        // Each select alias starts with a table alias and two underscores, which picks the bean
        // the column fills: s__name goes to the Member of alias s and d__name to the MemberDept of
        // alias d.
        Query query = new Query().select("s.name", "s__name").select("d.name", "d__name")
                .from(Member.class, "s").join(MemberDept.class, "d").on("s.deptId", "d.id")
                .where().gte("s.age", 30).asc("s.name")
                .addResultType("s", Member.class).addResultType("d", MemberDept.class);

        List<Object[]> rows = memberDao.find(query);
        // An age of at least 30 keeps bob, cat and eve; dan's null age fails gte.
        assertEquals(3, rows.size());
        assertEquals("bob", ((Member) rows.get(0)[0]).getName());
        assertEquals("dev", ((MemberDept) rows.get(0)[1]).getName());
        assertEquals("ops", ((MemberDept) rows.get(2)[1]).getName());
        // findCount counts the same joined rows, and findForPageBean(1, 1) gives the second row,
        // cat, with a total of three.
        assertEquals(3, memberDao.findCount(query));
        PageVO<Object[]> page = memberDao.findForPageBean(1, 1, query);
        assertEquals(3, page.getTotal());
        assertEquals("cat", ((Member) page.getRows().get(0)[0]).getName());

        // the unprefixed count column belongs to no bean and is left out
        List<Object[]> counted = memberDao.find(new Query().select("d.name", "d__name").count("s.id", "cnt")
                .from(MemberDept.class, "d").join(Member.class, "s").on("d.id", "s.deptId").groupBy("d.name").asc("d.name")
                .addResultType("d", MemberDept.class).addResultType("s", Member.class));
        // Groups are sorted by department name, so ops is the second row.
        assertEquals("ops", ((MemberDept) counted.get(1)[0]).getName());
    }

    @Test
    void findsWithSubQueriesExistsUnionAndLeftJoin() {
        addFive(memberDao);
        Query ops = new Query().select("id").from(MemberDept.class).where().eq("name", "ops");
        // filterSubQuery compares deptId against the ops subquery with in, giving the three ops
        // members.
        Query inOps = new Query().select("name").from(Member.class).filterSubQuery("deptId", "in", ops).asc("name").setResultType(String.class);
        assertEquals(Arrays.asList("cat", "dan", "eve"), memberDao.find(inOps));

        // where takes raw SQL with column names; here d.id = s.dept_id ties the inner query to the
        // outer alias s.
        Query dev = new Query().selectCustom("1").from(MemberDept.class, "d").where("d.id = s.dept_id").eq("d.name", "dev");
        Query inDev = new Query().select("s.name").from(Member.class, "s").existsSubQuery(dev).asc("s.name").setResultType(String.class);
        assertEquals(Arrays.asList("ann", "bob"), memberDao.find(inDev));
        // findOne gives the first row of the sorted list, ann.
        assertEquals("ann", memberDao.findOne(inDev));
        // With Member as the result type, the two selected fields fill a Member bean.
        Member bob = memberDao.findOne(new Query().select("name").select("age").from(Member.class).where().eq("name", "bob").setResultType(Member.class));
        assertEquals(30, bob.getAge());

        // The union mixes member and department names, and a set compares them because no order is
        // given.
        Query union = new Query().select("name").from(Member.class).where().eq("age", 20)
                .union(new Query().select("name").from(MemberDept.class).where().eq("id", 2L)).setResultType(String.class);
        assertEquals(new HashSet<>(Arrays.asList("ann", "ops")), new HashSet<>(memberDao.find(union)));

        // The and after on adds s.age = 40 to the join condition, so only cat joins. Department
        // dev, left without a match, is the one with a null s.id.
        Query leftJoin = new Query().select("d.name", "name").from(MemberDept.class, "d").leftJoin(Member.class, "s").on("d.id", "s.deptId")
                .and().eq("s.age", 40).where().nvl("s.id").setResultType(String.class);
        assertEquals(Arrays.asList("dev"), memberDao.find(leftJoin));

        // fromSubQuery names the inner select t, so the outer filter and sort use t.age and
        // t.name.
        Query fromSub = new Query().select("t.name").fromSubQuery(new Query().select("name").select("age").from(Member.class), "t")
                .gt("t.age", 35).asc("t.name").setResultType(String.class);
        assertEquals(Arrays.asList("cat", "eve"), memberDao.find(fromSub));
        // The bracketed or group follows the first on, and joining e back on d's id drops no rows,
        // so ann and eve remain.
        Query bracketsOn = new Query().select("s.name").from(Member.class, "s").join(MemberDept.class, "d").on("s.deptId", "d.id")
                .leftBracket().eq("s.name", "ann").or().eq("s.name", "eve").rightBracket()
                .join(MemberDept.class, "e").on("e.id", "d.id").asc("s.name").setResultType(String.class);
        assertEquals(Arrays.asList("ann", "eve"), memberDao.find(bracketsOn));
        // unprefixed fields take the alias of from(), so "name" is not ambiguous
        Query unprefixed = new Query().select("name").from(Member.class, "s").join(MemberDept.class, "d").on("deptId", "d.id")
                .where().eq("d.name", "ops").asc("name").setResultType(String.class);
        assertEquals(Arrays.asList("cat", "dan", "eve"), memberDao.find(unprefixed));
    }

    @Test
    void findsGroupsFunctionsAndPages() {
        addFive(memberDao);
        Member dated = memberDao.getByUnique("name", "ann");
        // ann gets a create time so the formatting function below has a value to show.
        dated.setCreateTime(java.sql.Timestamp.valueOf("2024-01-31 10:20:30"));
        memberDao.update(dated, "id");

        XQuery groups = new XQuery(new MySQLDialect());
        groups.select("deptId");
        // countx and sumx build expressions that selectColumn names cnt and total.
        groups.selectColumn(groups.countx("id"), "cnt").selectColumn(groups.sumx("age"), "total");
        groups.from(Member.class).groupBy("deptId");
        // having keeps groups with more than two ids. Only dept 2 qualifies, with cat, dan and
        // eve, and their ages sum to 90 because dan's null adds nothing.
        groups.having("count", "id", ">", 2);
        List<Object[]> rows = memberDao.find(groups);
        assertEquals(1, rows.size());
        assertEquals(2L, ((Number) rows.get(0)[0]).longValue());
        assertEquals(3L, ((Number) rows.get(0)[1]).longValue());
        assertEquals(90L, ((Number) rows.get(0)[2]).longValue());

        XQuery functions = new XQuery(new MySQLDialect());
        // ifnull gives deptId where age is null, so dan's value is 2; toCharYYMMDD formats ann's
        // create time as a year-month-day string.
        functions.ifnull("age", "deptId", "a").toCharYYMMDD("createTime", "d").from(Member.class).where().in("name", new Object[]{"ann", "dan"});
        functions.asc("name");
        List<Object[]> values = memberDao.find(functions);
        assertEquals("2024-01-31", values.get(0)[1]);
        assertEquals(2L, ((Number) values.get(1)[0]).longValue());

        PQuery page = new PQuery(new MySQLDialect());
        page.select("name").from(Member.class).asc("name");
        // setPage(1, 2) starts at offset 1 and takes two rows, giving bob and cat.
        page.setPage(1, 2).setResultType(String.class);
        assertEquals(Arrays.asList("bob", "cat"), memberDao.find(page));
        assertEquals(Arrays.asList("bob"), memberDao.findPage(1, 1, new Query().select("name").from(Member.class).asc("name").setResultType(String.class)));
    }

    @Test
    void bindsValuesInTheOrderTheirPartsAreRendered() {
        addFive(memberDao);
        Query count = new Query().selectCustom("count(*)").from(Member.class, "s2").where("s2.dept_id = d.id").gt("s2.age", 35);
        Query catDept = new Query().select("deptId").from(Member.class).where().eq("name", "cat");
        // The bound values 35, cat, ops and 1 sit in the select subquery, the joined subquery, the
        // where and the union. Each must reach its own placeholder in the order the SQL shows
        // them.
        Query query = new Query().select("d.name").selectSubQuery(count)
                .from(MemberDept.class, "d").joinSubQuery(catDept, "x").on("d.id", "x.deptId")
                .where().eq("d.name", "ops")
                .union(new Query().select("name").selectCustom("9").from(MemberDept.class).where().eq("id", 1L));

        List<Object[]> rows = memberDao.find(query);
        assertEquals(2, rows.size());
        assertEquals("ops", rows.get(0)[0]);
        // Two ops members, cat at 40 and eve at 50, are older than 35.
        assertEquals(2L, ((Number) rows.get(0)[1]).longValue());
        assertEquals("dev", rows.get(1)[0]);
    }

    @Test
    void validatesNotNullAndLengthAndNamesTheRow() {
        DataSource hsqldb = Databases.hsqldb("validate", "sql.syntax_ora");
        // Schema SA is created and made SA's default, with upper-case names and Oracle column
        // sizes that the validator checks: NAME holds at most five characters and must not be
        // null.
        Databases.exec(hsqldb, "create schema SA authorization DBA", "alter user SA set initial schema SA",
                "create table SA.MEMBER (ID bigint generated by default as identity primary key, NAME varchar2(5) not null, AGE number(3), DEPT_ID decimal(12, 2), CREATE_TIME date)");
        MemberDao dao = newDao(hsqldb, new OracleDialect());
        // Validation is set on the JdbcDao this dao holds, so it applies to every add below.
        dao.getJdbcDao().setDataValidator(new SimpleDataValidator());

        dao.add(new Member("ann", 20, 1L), "id");
        RowDataValidateException noName = assertThrows(RowDataValidateException.class,
                () -> dao.batchAdd(new Member[]{new Member("bob", 30, 1L), new Member(null, 30, 1L)}, "id"));
        // Row numbers count from 1 within the batch: the second member has no name.
        assertEquals(2, noName.getRow());
        assertTrue(noName.getMessage().contains("name"));
        RowDataValidateException tooLong = assertThrows(RowDataValidateException.class, () -> dao.add(new Member("abcdef", 30, 1L), "id"));
        assertEquals(1, tooLong.getRow());
        // DEPT_ID holds ten integer digits
        assertThrows(RowDataValidateException.class, () -> dao.add(new Member("dan", 30, 20000000000L), "id"));
        // No failed add wrote anything; the batch with bob is rejected whole, so only ann remains.
        assertEquals(Arrays.asList("ann"), names(dao.list(Query.EMPTY)));
    }
}
