/*
 * Gives each subclass a typed data-access object for one entity type by forwarding calls to a
 * shared JdbcDao, together with the entity class and an optional value generator. The entity class
 * is filled in when the subclass is constructed. The JdbcDao and the value generator come in
 * through setters, so setJdbcDao must run before any data method, or the forwarding calls throw
 * NullPointerException. Each page-bean method combines two forwarded calls, a count and then a
 * page fetch, into one PageVO. The protected helpers let subclasses that write their own SQL reuse
 * the JdbcDao's column and clause building.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.query.PageVO;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;
import com.calvatro.util.reflect.ReflectUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * class EntityDao负责完成基本的增删改查
 *
 * @param <E> 实体对像类型
 */
public abstract class EntityDao<E> implements IEntityDao<E> {

    /**
     * Passed as the entity type to every JdbcDao call except the IAdvQuery ones. It is protected
     * and can be replaced through setEntityClass, which overrides what the constructor resolved.
     */
    protected Class<E> entityClass;

    public EntityDao() {
        // Passes getClass(), so the lookup runs against the concrete subclass rather than
        // EntityDao itself; index 0 is handed to ReflectUtils as the position to read.
        this.entityClass = ReflectUtils.getSuperClassGenericType(getClass(), 0);
    }

    /**
     * The constructor does not set this; it stays null until setJdbcDao is called, and every data
     * method dereferences it.
     */
    private JdbcDao jdbcDao;

    /**
     * 指定值生成器。
     */
    private ValueGenerator valueGenerator;

    @Override
    public Serializable add(E e, String... excludedFields) {
        // Every write method (add, update, updateFields and their batch forms) hands the same
        // valueGenerator to JdbcDao; the read, count and delete methods never pass it.
        return jdbcDao.add(entityClass, e, valueGenerator, excludedFields);
    }

    @Override
    public Serializable[] batchAdd(E[] es, String... excludedFields) {
        return jdbcDao.batchAdd(entityClass, es, valueGenerator, excludedFields);
    }

    @Override
    public int update(E e, IQuery query, String... excludedFields) {
        return jdbcDao.update(entityClass, e, query, valueGenerator, excludedFields);
    }

    @Override
    public int update(E e, String entityPkName, String... excludedFields) {
        return jdbcDao.update(entityClass, e, entityPkName, valueGenerator, excludedFields);
    }

    @Override
    public int updateFields(E e, IQuery query, String... includedFields) {
        return jdbcDao.updateFields(entityClass, e, query, valueGenerator, includedFields);
    }

    @Override
    public int updateFields(Object e, String entityPkName, String... includedFields) {
        // Accepts any Object rather than E, while entityClass is still the entity type given to
        // JdbcDao; batchUpdateFields takes Object[] in the same way.
        return jdbcDao.updateFields(entityClass, e, entityPkName, valueGenerator, includedFields);
    }

    @Override
    public int[] batchUpdate(E[] es, String entityPkName, String... excludedFields) {
        return jdbcDao.batchUpdate(entityClass, es, entityPkName, valueGenerator, excludedFields);
    }

    @Override
    public int[] batchUpdateFields(Object[] es, String entityPkName, String... includedFields) {
        return jdbcDao.batchUpdateFields(entityClass, es, entityPkName, valueGenerator, includedFields);
    }

    @Override
    public void deleteById(String entityPkName, Object entityPkValue) {
        jdbcDao.deleteById(entityClass, entityPkName, entityPkValue);
    }

    @Override
    public void delete(IQuery query) {
        jdbcDao.delete(entityClass, query);
    }


    @Override
    public E getById(String entityPkName, Object entityPkValue, String... excludedFields) {
        // Goes through JdbcDao.getByUnique, the same call getByUnique makes below, so the primary
        // key is handled as just another unique column named by the caller.
        return jdbcDao.getByUnique(entityClass, entityPkName, entityPkValue, excludedFields);
    }

    @Override
    public E getByUnique(String uniqueName, Object uniqueValue, String... excludedFields) {
        return jdbcDao.getByUnique(entityClass, uniqueName, uniqueValue, excludedFields);
    }

    @Override
    public E get(IQuery query, String... excludedFields) {
        return jdbcDao.get(entityClass, query, excludedFields);
    }

    @Override
    public long count(IQuery query) {
        return jdbcDao.count(entityClass, query);
    }

    @Override
    public List<E> list(IQuery query, String... excludedFields) {
        return jdbcDao.list(entityClass, query, excludedFields);
    }

    @Override
    public List<E> listForPage(int startRow, int limitRow, IQuery query, String... excludedFields) {
        return jdbcDao.listForPage(entityClass, startRow, limitRow, query, excludedFields);
    }

    @Override
    public PageVO<E> listForPageBean(int start, int limit, IQuery query, String... excludedFields) {
        // The count runs first, and the page query runs only when the count is above zero. For a
        // count of 0, rows stays null rather than an empty list, so PageVO receives (0, null).
        // queryForPageBean and findForPageBean follow the same pattern.
        long totalCount = count(query);
        List<E> rows = null;
        if (totalCount > 0) {
            rows = listForPage(start, limit, query, excludedFields);
        }
        return new PageVO<>(totalCount, rows);
    }

    @Override
    public <T> List<T> queryForList(IQuery query, String includedField, Class<T> elementClass) {
        return jdbcDao.queryForList(entityClass, query, includedField, elementClass);
    }

    @Override
    public <T> List<T> queryForList(IQuery query, String includedField, Class<T> elementClass, boolean distinct) {
        return jdbcDao.queryForList(entityClass, query, includedField, elementClass, distinct);
    }

    @Override
    public List<Map<String, Object>> queryForList(IQuery query, String[] includedFields, Class<?>[] elementClasses) {
        return jdbcDao.queryForList(entityClass, query, includedFields, elementClasses);
    }

    public List<Map<String, Object>> queryForList(IQuery query, String[] includedFields, Class<?>[] elementClasses, boolean distinct) {
        return jdbcDao.queryForList(entityClass, query, includedFields, elementClasses, distinct);
    }

    @Override
    public <T> List<T> queryForPage(int start, int limit, IQuery query, String includedField, Class<T> elementClass) {
        return jdbcDao.queryForPage(entityClass, start, limit, query, includedField, elementClass);
    }

    @Override
    public <T> PageVO<T> queryForPageBean(int start, int limit, IQuery query, String includedField, Class<T> elementClass) {
        long totalCount = count(query);
        List<T> rows = null;
        if (totalCount > 0) {
            rows = queryForPage(start, limit, query, includedField, elementClass);
        }
        return new PageVO<>(totalCount, rows);
    }

    @Override
    public List<Map<String, Object>> queryForPage(int start, int limit, IQuery query, String[] includedFields, Class<?>[] elementClasses) {
        return jdbcDao.queryForPage(entityClass, start, limit, query, includedFields, elementClasses);
    }

    @Override
    public PageVO<Map<String, Object>> queryForPageBean(int start, int limit, IQuery query, String[] includedFields, Class<?>[] elementClasses) {
        long totalCount = count(query);
        List<Map<String, Object>> rows = null;
        if (totalCount > 0) {
            rows = queryForPage(start, limit, query, includedFields, elementClasses);
        }
        return new PageVO<>(totalCount, rows);
    }


    @Override
    public <T> List<T> find(IAdvQuery query) {
        // Passes no entityClass. An IAdvQuery exposes its own default entity class and builds its
        // SQL through toAdvQuerySQL, so the find methods return a caller-chosen T rather than E.
        return jdbcDao.find(query);
    }

    @Override
    public <T> T findOne(IAdvQuery query) {
        return jdbcDao.findOne(query);
    }

    @Override
    public long findCount(IAdvQuery query) {
        return jdbcDao.findCount(query);
    }

    @Override
    public <T> List<T> findPage(int start, int limit, IAdvQuery query) {
        return jdbcDao.findPage(start, limit, query);
    }

    @Override
    public <T> PageVO<T> findForPageBean(int start, int limit, IAdvQuery query) {
        // Uses findCount rather than count, so the total comes from the same IAdvQuery that
        // produces the page.
        long totalCount = findCount(query);
        List<T> rows = null;
        if (totalCount > 0) {
            rows = findPage(start, limit, query);
        }
        return new PageVO<>(totalCount, rows);
    }

    protected String getSelectColumns(String prefix, String... excludedFields) {
        // prefix and excludedFields go straight to QueryHelper. For example, if two field names
        // remain, the two names returned by fields2Columns are joined into one string of the form
        // "c1, c2".
        String fields[] = QueryHelper.getDBFieldNames(entityClass, prefix, excludedFields);
        return ArrayUtils.join(fields2Columns(fields), ", ");
    }

    protected String getFilters(IQuery query) {
        return jdbcDao.getFilters(entityClass, query);
    }

    protected String getSorts(IQuery query) {
        return jdbcDao.getSorts(entityClass, query);
    }

    protected String[] fields2Columns(String[] fields) {
        return jdbcDao.fields2Columns(entityClass, fields);
    }

    public JdbcDao getJdbcDao() {
        return jdbcDao;
    }

    /**
     * Must be called before any data method, because each one dereferences jdbcDao.
     */
    public void setJdbcDao(JdbcDao jdbcDao) {
        this.jdbcDao = jdbcDao;
    }

    public Class<E> getEntityClass() {
        return entityClass;
    }

    /**
     * Overrides the type resolved in the constructor, and from then on every entityClass-based
     * call uses the new value.
     */
    public void setEntityClass(Class<E> entityClass) {
        this.entityClass = entityClass;
    }

    public ValueGenerator getValueGenerator() {
        return valueGenerator;
    }

    /**
     * 值生成器。
     */
    public void setValueGenerator(ValueGenerator valueGenerator) {
        // A null is stored as given; JdbcDao decides what a null generator means when writes
        // receive it.
        this.valueGenerator = valueGenerator;
    }
}
