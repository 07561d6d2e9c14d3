/*
 * Checks how entity classes and fields map to table and column names. One test layers the
 * annotation mappers over the camel-case ones and reads them back by namespace through
 * MapperProvider. It checks names in both directions, then round-trips an Account through a
 * MariaDB table whose columns mix annotated and derived names. The other test checks the default
 * mappers, which lower-case the class name and keep field names as they are.
 */
package com.calvatro.db.dao;

import com.calvatro.db.Databases;
import com.calvatro.db.annotation.Column;
import com.calvatro.db.annotation.Table;
import com.calvatro.db.dao.mapper.AnnotationColumnMapper;
import com.calvatro.db.dao.mapper.AnnotationTableMapper;
import com.calvatro.db.dao.mapper.CamelCaseColumnMapper;
import com.calvatro.db.dao.mapper.CamelCaseTableMapper;
import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.db.dao.mapper.DefaultColumnMapper;
import com.calvatro.db.dao.mapper.DefaultTableMapper;
import com.calvatro.db.dao.mapper.TableMapper;
import com.calvatro.db.jdbc.EntityDao;
import com.calvatro.db.jdbc.JdbcDao;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.jdbc.dialect.MySQLDialect;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NameMappersTest {

    /**
     * The table name comes from the annotation. accountNo's column comes from a field annotation
     * and level's from a getter annotation, so both placements are covered.
     */
    @Table("t_account")
    public static class Account {
        private Long id;
        @Column("acct_no")
        private String accountNo;
        private String ownerName;
        private Integer level;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getAccountNo() { return accountNo; }
        public void setAccountNo(String accountNo) { this.accountNo = accountNo; }
        public String getOwnerName() { return ownerName; }
        public void setOwnerName(String ownerName) { this.ownerName = ownerName; }
        @Column("lvl")
        public Integer getLevel() { return level; }
        public void setLevel(Integer level) { this.level = level; }
    }

    /**
     * OrderItem has no annotation, so its table name falls through to the camel-case mapper:
     * OrderItem becomes order_item.
     */
    public static class OrderItem {
    }

    static class AccountDao extends EntityDao<Account> {
    }

    @Test
    void annotationMappersWrapTheCamelCaseOnesInBothDirections() {
        MapperProvider provider = new MapperProvider("names");
        TableMapper tableMapper = new AnnotationTableMapper(new CamelCaseTableMapper());
        provider.setTableMapper(tableMapper);
        provider.setColumnMapper(new AnnotationColumnMapper(tableMapper, new CamelCaseColumnMapper()));
        // The mappers are looked up by the namespace given to the provider, not taken from the
        // provider object.
        TableMapper tables = MapperProvider.getTableMapper("names");
        ColumnMapper columns = MapperProvider.getColumnMapper("names");

        assertEquals("t_account", tables.entity2TableName(Account.class));
        assertEquals("order_item", tables.entity2TableName(OrderItem.class));
        assertEquals("acct_no", columns.field2Column(Account.class, "accountNo"));
        assertEquals("lvl", columns.field2Column(Account.class, "level"));
        assertEquals("owner_name", columns.field2Column(Account.class, "ownerName"));
        // In the reverse direction, t_account maps back to Account through the annotation, and
        // order_item maps to OrderItem by camel case.
        assertEquals("Account", tables.tableName2EntityName("t_account"));
        assertEquals("OrderItem", tables.tableName2EntityName("order_item"));
        // Column-to-field lookup takes a table name, so acct_no is resolved within t_account.
        assertEquals("accountNo", columns.column2Field("t_account", "acct_no"));
        assertEquals("ownerName", columns.column2Field("t_account", "owner_name"));

        DataSource mariadb = Databases.mariadb();
        // The table uses the mapped names, so the insert and the read below depend on all three
        // mapping routes agreeing.
        Databases.exec(mariadb, "drop table if exists t_account", "create table t_account (id bigint primary key, acct_no varchar(10), owner_name varchar(10), lvl int)");
        AccountDao dao = new AccountDao();
        dao.setJdbcDao(new JdbcDao(mariadb, provider, new MySQLDialect()));
        Account account = new Account();
        account.setId(1L);
        account.setAccountNo("A-1");
        account.setOwnerName("ann");
        account.setLevel(3);
        dao.add(account);
        // The filter is given as the field accountNo, not as the column acct_no.
        Account read = dao.get(new Query().eq("accountNo", "A-1"));
        assertEquals("ann", read.getOwnerName());
        assertEquals(3, read.getLevel());
        Databases.exec(mariadb, "drop table t_account");
    }

    @Test
    void defaultMappersLowerTheNameAndKeepColumns() {
        // Default mapping lower-cases without adding underscores, and the reverse only capitalises
        // the first letter, so OrderItem does not round-trip.
        assertEquals("orderitem", new DefaultTableMapper().entity2TableName(OrderItem.class));
        assertEquals("Orderitem", new DefaultTableMapper().tableName2EntityName("orderitem"));
        assertEquals("ownerName", new DefaultColumnMapper().field2Column(Account.class, "ownerName"));
    }
}
