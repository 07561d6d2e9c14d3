/*
 * Builds insert, update, delete and select statements for entity classes as text and runs them
 * through a JdbcTemplate made over the constructor's data source. Every statement takes its table
 * from the table mapper and turns field names into columns through the column mapper, while
 * filters, sorts and bound values come from the query objects. Inserts and updates first settle
 * the field list (requested fields, less excluded ones, less the generator's names), validate it
 * when a validator is set, then bind one argument row per entity in a batch. Selects map rows
 * through RowMapperFactory mappers or small local mappers that convert single columns.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.dao.MapperProvider;
import com.calvatro.db.jdbc.dialect.IDBDialect;
import com.calvatro.db.jdbc.validate.DataValidator;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.value.ValueUtils;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlTypeValue;
import org.springframework.jdbc.core.StatementCreatorUtils;

/**
 * Runs the entity statements of EntityDao on a data source through Spring's JdbcTemplate. Table and
 * column names come from the MapperProvider, entity fields from QueryHelper.getDBFieldNames, where
 * and order by from the IQuery, and paging from the dialect. Fields named by a ValueGenerator take
 * its SQL instead of a bound value, with its arguments bound after the field values.
 */
public class JdbcDao {

    private DataSource dataSource;
    private MapperProvider mapperProvider;
    private IDBDialect dbDialect;
    /**
     * Null until setDataValidator is called; while it is null, validate does nothing.
     */
    private DataValidator dataValidator;
    /**
     * Created in the constructor over the same data source; every statement in this class runs
     * through it.
     */
    private JdbcTemplate jdbcTemplate;
    /**
     * Built once from the mappers the provider returns at construction time.
     */
    private RowMapperFactory rowMapperFactory;

    public JdbcDao(DataSource dataSource, MapperProvider mapperProvider, IDBDialect dbDialect) {
        this.dataSource = dataSource;
        this.mapperProvider = mapperProvider;
        this.dbDialect = dbDialect;
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.rowMapperFactory = new RowMapperFactory(mapperProvider.getTableMapper(), mapperProvider.getColumnMapper());
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public MapperProvider getMapperProvider() {
        return mapperProvider;
    }

    /**
     * When set, it checks the entities against the table's columns before each insert and update.
     */
    public void setDataValidator(DataValidator dataValidator) {
        this.dataValidator = dataValidator;
    }

    public <E> Serializable add(Class<E> entityClass, E entity, ValueGenerator valueGenerator, String... excludedFields) {
        // Wraps the entity in a one-element array and passes null insert fields, so all DB fields
        // are used; its key, or null, is element 0.
        return batchAdd(entityClass, new Object[]{entity}, null, valueGenerator, excludedFields)[0];
    }

    public <E> Serializable[] batchAdd(Class<E> entityClass, E[] entities, ValueGenerator valueGenerator, String... excludedFields) {
        return batchAdd(entityClass, entities, null, valueGenerator, excludedFields);
    }

    /**
     * Inserts the insert fields (all DB fields when null) less the excluded ones, and returns the
     * generated key of each entity, null where the database generated none.
     */
    public Serializable[] batchAdd(Class<?> entityClass, Object[] entities, String[] insertFields, ValueGenerator valueGenerator, String... excludedFields) {
        // Names for the add case; no generator, or one that names no fields, gives an empty array.
        String[] names = getGeneratedNames(entityClass, valueGenerator, true);
        // Example: DB fields {id, name, created}, excluded {id} and generator name {created} leave
        // {name}; a field that is also a generator name is set only by generated SQL, never bound.
        String[] fields = without(without(insertFields != null ? insertFields : QueryHelper.getDBFieldNames(entityClass, null), excludedFields), names);
        // Validation sees only the bound fields, not the generated ones.
        validate(entities, fields, true);
        List<String> columns = new ArrayList<>(Arrays.asList(fields2Columns(entityClass, fields)));
        // One placeholder per bound field; generated columns are appended after them, so columns
        // and values stay aligned by position.
        List<String> values = new ArrayList<>(Collections.nCopies(fields.length, "?"));
        for (String name : names) {
            columns.add(mapperProvider.getColumnMapper().field2Column(entityClass, name));
            // The generator's SQL goes into the values list as written; its own placeholders bind
            // after the field values, matching the order getArgs builds.
            values.add(valueGenerator.getSQL(entityClass, name, true));
        }
        // Example: table user, field name and generated created with SQL ? give insert into user
        // (name, created) values (?, ?).
        String sql = "insert into " + getTable(entityClass) + " (" + String.join(", ", columns) + ") values (" + String.join(", ", values) + ")";
        // Runs on the raw connection so the statement can be prepared with RETURN_GENERATED_KEYS
        // and the keys read back after the batch.
        return jdbcTemplate.execute((ConnectionCallback<Serializable[]>) conn -> {
            try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                for (Object entity : entities) {
                    Object[] args = getArgs(entityClass, entity, fields, valueGenerator, true);
                    for (int i = 0; i < args.length; i++) {
                        // TYPE_UNKNOWN lets Spring choose the JDBC type from the value, null
                        // included; JDBC parameter indexes start at 1.
                        StatementCreatorUtils.setParameterValue(ps, i + 1, SqlTypeValue.TYPE_UNKNOWN, args[i]);
                    }
                    ps.addBatch();
                }
                // The update counts are not used; only the generated keys are returned.
                ps.executeBatch();
                // Sized to the entities; slots stay null when the driver returns fewer key rows
                // than entities.
                Serializable[] keys = new Serializable[entities.length];
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    // Key i is paired with entity i by position, from the first column of each key
                    // row; the loop stops at whichever runs out first.
                    for (int i = 0; i < keys.length && rs.next(); i++) {
                        // A key object that is not Serializable throws ClassCastException at this
                        // cast.
                        keys[i] = (Serializable) rs.getObject(1);
                    }
                } catch (SQLException e) {
                    // HSQLDB answers a batch that generated no key with a cursor that is not open
                    if (!"24501".equals(e.getSQLState())) {
                        // Any other SQL state is rethrown; after 24501 the keys filled so far are
                        // returned.
                        throw e;
                    }
                }
                return keys;
            }
        });
    }

    public <E> int update(Class<E> entityClass, E entity, IQuery query, ValueGenerator valueGenerator, String... excludedFields) {
        // Sets all DB fields less the excluded ones, filtered by the query; the null primary key
        // name makes doUpdate take the query branch.
        return doUpdate(entityClass, new Object[]{entity}, without(QueryHelper.getDBFieldNames(entityClass, null), excludedFields), null, query, valueGenerator)[0];
    }

    public <E> int update(Class<E> entityClass, E entity, String entityPkName, ValueGenerator valueGenerator, String... excludedFields) {
        // The where clause matches the primary key field, which doUpdate drops from the set list.
        return doUpdate(entityClass, new Object[]{entity}, without(QueryHelper.getDBFieldNames(entityClass, null), excludedFields), entityPkName, null, valueGenerator)[0];
    }

    public <E> int updateFields(Class<E> entityClass, E entity, IQuery query, ValueGenerator valueGenerator, String... includedFields) {
        // Only the named fields are set; the query's values bind after them.
        return doUpdate(entityClass, new Object[]{entity}, includedFields, null, query, valueGenerator)[0];
    }

    public <E> int updateFields(Class<E> entityClass, Object entity, String entityPkName, ValueGenerator valueGenerator, String... includedFields) {
        return batchUpdateFields(entityClass, new Object[]{entity}, entityPkName, valueGenerator, includedFields)[0];
    }

    public <E> int[] batchUpdate(Class<E> entityClass, E[] entities, String entityPkName, ValueGenerator valueGenerator, String... excludedFields) {
        // One batch entry per entity, all sharing one statement keyed on the primary key; the
        // result holds one count per entity.
        return doUpdate(entityClass, entities, without(QueryHelper.getDBFieldNames(entityClass, null), excludedFields), entityPkName, null, valueGenerator);
    }

    public <E> int[] batchUpdateFields(Class<E> entityClass, Object[] entities, String entityPkName, ValueGenerator valueGenerator, String... includedFields) {
        return doUpdate(entityClass, entities, includedFields, entityPkName, null, valueGenerator);
    }

    /**
     * Runs the given statement once for each row of values.
     */
    public int[] batchUpdate(String sql, Object[] rows) {
        // Each row must itself be an Object[]; any other element throws ClassCastException at the
        // cast.
        List<Object[]> batchArgs = new ArrayList<>(rows.length);
        for (Object row : rows) {
            batchArgs.add((Object[]) row);
        }
        return jdbcTemplate.batchUpdate(sql, batchArgs);
    }

    public void deleteById(Class<?> entityClass, String entityPkName, Object entityPkValue) {
        // Table and column text come from the mappers; only the key value is bound.
        jdbcTemplate.update("delete from " + getTable(entityClass) + " where " + field2Column(entityClass, entityPkName) + " = ?", entityPkValue);
    }

    public void delete(Class<?> entityClass, IQuery query) {
        // Nothing is put between table and filter, so the filter text must bring its own leading
        // space and keyword, or be empty to delete every row.
        jdbcTemplate.update("delete from " + getTable(entityClass) + getFilters(entityClass, query), query.getValues());
    }

    public <E> E getByUnique(Class<E> entityClass, String uniqueName, Object uniqueValue, String... excludedFields) {
        String sql = "select " + getSelectColumns(entityClass, excludedFields) + " from " + getTable(entityClass)
                + " where " + field2Column(entityClass, uniqueName) + " = ?";
        // Yields null when no row matches; further matches are read and ignored.
        return first(jdbcTemplate.query(sql, rowMapperFactory.getRowMapper(entityClass), uniqueValue));
    }

    public <E> E get(Class<E> entityClass, IQuery query, String... excludedFields) {
        // Fetches every matching row and keeps the first; no limit is added to the SQL.
        return first(list(entityClass, query, excludedFields));
    }

    public long count(Class<?> entityClass, IQuery query) {
        // Sorts are left out, as a count needs none.
        return jdbcTemplate.queryForObject("select count(*) from " + getTable(entityClass) + getFilters(entityClass, query), Long.class, query.getValues());
    }

    public <E> List<E> list(Class<E> entityClass, IQuery query, String... excludedFields) {
        return jdbcTemplate.query(getSelectSql(entityClass, query, getSelectColumns(entityClass, excludedFields), false),
                rowMapperFactory.getRowMapper(entityClass), query.getValues());
    }

    public <E> List<E> listForPage(Class<E> entityClass, int start, int limit, IQuery query, String... excludedFields) {
        String sql = getSelectSql(entityClass, query, getSelectColumns(entityClass, excludedFields), false);
        // The dialect wraps the complete sorted statement; start and limit pass through unchanged
        // and their meaning is the dialect's.
        return jdbcTemplate.query(dbDialect.wrapToPageSql(sql, start, limit), rowMapperFactory.getRowMapper(entityClass), query.getValues());
    }

    public <T> List<T> queryForList(Class<?> entityClass, IQuery query, String includedField, Class<T> elementClass) {
        return queryForList(entityClass, query, includedField, elementClass, false);
    }

    public <T> List<T> queryForList(Class<?> entityClass, IQuery query, String includedField, Class<T> elementClass, boolean distinct) {
        String column = field2Column(entityClass, includedField);
        // The value mapper reads the same column text used in the select list and converts it to
        // elementClass.
        return jdbcTemplate.query(getSelectSql(entityClass, query, column, distinct), getValueRowMapper(column, elementClass), query.getValues());
    }

    public List<Map<String, Object>> queryForList(Class<?> entityClass, IQuery query, String[] includedFields, Class<?>[] elementClasses) {
        return queryForList(entityClass, query, includedFields, elementClasses, false);
    }

    public List<Map<String, Object>> queryForList(Class<?> entityClass, IQuery query, String[] includedFields, Class<?>[] elementClasses, boolean distinct) {
        // includedFields, columns and elementClasses are matched by index, so elementClasses needs
        // at least as many entries as includedFields.
        String[] columns = fields2Columns(entityClass, includedFields);
        String sql = getSelectSql(entityClass, query, ArrayUtils.join(columns, ", "), distinct);
        // Each row becomes an insertion-ordered map keyed by field name, not by column.
        return jdbcTemplate.query(sql, getMapRowMapper(includedFields, columns, elementClasses), query.getValues());
    }

    public <T> List<T> queryForPage(Class<?> entityClass, int start, int limit, IQuery query, String includedField, Class<T> elementClass) {
        String column = field2Column(entityClass, includedField);
        // Paging wraps the already sorted statement, so page boundaries follow the query's order.
        String sql = dbDialect.wrapToPageSql(getSelectSql(entityClass, query, column, false), start, limit);
        return jdbcTemplate.query(sql, getValueRowMapper(column, elementClass), query.getValues());
    }

    public List<Map<String, Object>> queryForPage(Class<?> entityClass, int start, int limit, IQuery query, String[] includedFields, Class<?>[] elementClasses) {
        String[] columns = fields2Columns(entityClass, includedFields);
        String sql = dbDialect.wrapToPageSql(getSelectSql(entityClass, query, ArrayUtils.join(columns, ", "), false), start, limit);
        return jdbcTemplate.query(sql, getMapRowMapper(includedFields, columns, elementClasses), query.getValues());
    }

    /**
     * Rows of the query's own statement with its sort, mapped as getResultType() gives; with no
     * result type a row is its single value, or an Object[] when it has several columns.
     */
    public <T> List<T> find(IAdvQuery query) {
        // The mapper depends on getResultType; see getRowMapper.
        return jdbcTemplate.query(getAdvQuerySql(query), getRowMapper(query), query.getValues());
    }

    public <T> T findOne(IAdvQuery query) {
        return first(find(query));
    }

    public long findCount(IAdvQuery query) {
        // Counts the rows of the unsorted statement as a derived table aliased t, so grouping or
        // distinct in the query are counted as result rows.
        String sql = "select count(*) from (" + query.toAdvQuerySQL(query.getDefaultEntityClass(), mapperProvider) + ") t";
        return jdbcTemplate.queryForObject(sql, Long.class, query.getValues());
    }

    public <T> List<T> findPage(int start, int limit, IAdvQuery query) {
        // Sort stays inside the paged SQL so pages follow the query's order.
        return jdbcTemplate.query(dbDialect.wrapToPageSql(getAdvQuerySql(query), start, limit), getRowMapper(query), query.getValues());
    }

    public String getFilters(Class<?> entityClass, IQuery query) {
        // Hands over the entity class and mapper provider so the query can turn its field names
        // into columns.
        return query.toQuerySQL(entityClass, mapperProvider);
    }

    public String getSorts(Class<?> entityClass, IQuery query) {
        return query.toSortSQL(entityClass, mapperProvider);
    }

    public String[] fields2Columns(Class<?> entityClass, String[] fields) {
        // Maps each field by position; an empty array gives an empty array.
        String[] columns = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = field2Column(entityClass, fields[i]);
        }
        return columns;
    }

    private int[] doUpdate(Class<?> entityClass, Object[] entities, String[] updateFields, String entityPkName, IQuery query, ValueGenerator valueGenerator) {
        // Names for the update case, which a generator may give differently from insert.
        String[] names = getGeneratedNames(entityClass, valueGenerator, false);
        // The primary key field is only matched, never set; a null entityPkName arrives as an
        // array holding null and removes nothing unless the list itself holds null.
        String[] fields = without(without(updateFields, names), entityPkName);
        validate(entities, fields, false);
        List<String> sets = new ArrayList<>();
        for (String column : fields2Columns(entityClass, fields)) {
            sets.add(column + " = ?");
        }
        for (String name : names) {
            // Generated columns take the generator's SQL as written; its arguments bind after the
            // plain field values.
            sets.add(field2Column(entityClass, name) + " = " + valueGenerator.getSQL(entityClass, name, false));
        }
        String sql = "update " + getTable(entityClass) + " set " + String.join(", ", sets)
                + (entityPkName != null ? " where " + field2Column(entityClass, entityPkName) + " = ?" : getFilters(entityClass, query));
        List<Object[]> rows = new ArrayList<>(entities.length);
        for (Object entity : entities) {
            List<Object> args = new ArrayList<>(Arrays.asList(getArgs(entityClass, entity, fields, valueGenerator, false)));
            // Per row the order is field values, generator arguments, then the key value or the
            // query's values, matching the placeholder order; the query's values repeat for each
            // entity.
            args.addAll(entityPkName != null ? Collections.singletonList(getValue(entity, entityPkName)) : Arrays.asList(query.getValues()));
            rows.add(args.toArray());
        }
        // One statement, run once per entity; the result has one update count per entity.
        return jdbcTemplate.batchUpdate(sql, rows);
    }

    private void validate(Object[] entities, String[] fields, boolean add) {
        // Runs before any statement is built, on a connection from the template, so a thrown
        // exception stops the insert or update.
        if (dataValidator != null) {
            jdbcTemplate.execute((ConnectionCallback<Object>) conn -> {
                dataValidator.validate(entities, fields, conn, mapperProvider, add);
                return null;
            });
        }
    }

    private String[] getGeneratedNames(Class<?> entityClass, ValueGenerator valueGenerator, boolean add) {
        String[] names = valueGenerator != null ? valueGenerator.getNames(entityClass, add) : null;
        // An empty array instead of null lets callers loop without a check.
        return names != null ? names : new String[0];
    }

    /**
     * The values of the fields, then the value generator's SQL arguments.
     */
    private Object[] getArgs(Class<?> entityClass, Object entity, String[] fields, ValueGenerator valueGenerator, boolean add) {
        List<Object> args = new ArrayList<>(fields.length);
        for (String field : fields) {
            args.add(getValue(entity, field));
        }
        // Generator arguments come last, matching the placeholders of its SQL, which follow the
        // field placeholders.
        Object[] sqlArgs = valueGenerator != null ? valueGenerator.getSqlArgs(entityClass, entity, add) : null;
        if (sqlArgs != null) {
            args.addAll(Arrays.asList(sqlArgs));
        }
        return args.toArray();
    }

    @SuppressWarnings("unchecked")
    private Object getValue(Object entity, String field) {
        // A Map entity is read by key, a missing key giving null; any other entity is read through
        // its getter for the field name.
        return entity instanceof Map ? ((Map<String, Object>) entity).get(field) : ReflectUtils.callGetMethod(entity, field);
    }

    private String getAdvQuerySql(IAdvQuery query) {
        Class<?> entityClass = query.getDefaultEntityClass();
        // The sort text is appended straight after the statement text.
        return query.toAdvQuerySQL(entityClass, mapperProvider) + query.toSortSQL(entityClass, mapperProvider);
    }

    @SuppressWarnings("unchecked")
    private <T> RowMapper<T> getRowMapper(IAdvQuery query) {
        Map<String, Class<?>> resultType = query.getResultType();
        // Without a result type, rows are mapped to arrays by column position.
        if (resultType == null || resultType.isEmpty()) {
            RowMapper<Object[]> arrayRowMapper = rowMapperFactory.getObjectArrayRowMapper();
            return (rs, rowNum) -> {
                Object[] row = arrayRowMapper.mapRow(rs, rowNum);
                // The dialect's RN row-number column of a paged query is left out, as in beans
                if (row.length > 1 && "RN".equalsIgnoreCase(rs.getMetaData().getColumnLabel(1))) {
                    // Example: a paged row (RN, 'x', 5) becomes ('x', 5); a row with RN as its
                    // only column keeps it, since the length check fails.
                    row = Arrays.copyOfRange(row, 1, row.length);
                }
                // A single column yields the bare value, so T is then the column's type rather
                // than Object[].
                return row.length == 1 ? (T) row[0] : (T) row;
            };
        }
        // Keys are prefixes in the map's iteration order, an empty key becoming null; keys and
        // values of the same map iterate alike, so classes and prefixes stay aligned.
        List<String> prefixes = new ArrayList<>();
        for (String prefix : resultType.keySet()) {
            prefixes.add(prefix.isEmpty() ? null : prefix);
        }
        return (RowMapper<T>) rowMapperFactory.getRowMapper(resultType.values().toArray(new Class<?>[0]), prefixes.toArray(new String[0]));
    }

    private <T> RowMapper<T> getValueRowMapper(String column, Class<T> elementClass) {
        // Reads by the column text used in the select list and converts it through ValueUtils.
        return (rs, rowNum) -> ValueUtils.convert(rs.getObject(column), elementClass);
    }

    private RowMapper<Map<String, Object>> getMapRowMapper(String[] fields, String[] columns, Class<?>[] elementClasses) {
        return (rs, rowNum) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                row.put(fields[i], ValueUtils.convert(rs.getObject(columns[i]), elementClasses[i]));
            }
            return row;
        };
    }

    private String getSelectSql(Class<?> entityClass, IQuery query, String columns, boolean distinct) {
        // Example: distinct with column name gives select distinct name from user, then the filter
        // and sort text as the query gives them.
        return "select " + (distinct ? "distinct " : "") + columns + " from " + getTable(entityClass)
                + getFilters(entityClass, query) + getSorts(entityClass, query);
    }

    private String getSelectColumns(Class<?> entityClass, String... excludedFields) {
        // getDBFieldNames drops the excluded fields itself; the rest are joined as columns with ",
        // ".
        return ArrayUtils.join(fields2Columns(entityClass, QueryHelper.getDBFieldNames(entityClass, null, excludedFields)), ", ");
    }

    private String getTable(Class<?> entityClass) {
        return mapperProvider.getTableMapper().entity2TableName(entityClass);
    }

    private String field2Column(Class<?> entityClass, String field) {
        return mapperProvider.getColumnMapper().field2Column(entityClass, field);
    }

    private static String[] without(String[] fields, String... excluded) {
        // Works on a copy, so the caller's array is untouched; removeAll drops every occurrence of
        // each excluded name.
        List<String> list = new ArrayList<>(Arrays.asList(fields));
        // A null excluded array removes nothing.
        if (excluded != null) {
            list.removeAll(Arrays.asList(excluded));
        }
        return list.toArray(new String[0]);
    }

    private static <T> T first(List<T> list) {
        // Null stands for no rows.
        return list.isEmpty() ? null : list.get(0);
    }
}
