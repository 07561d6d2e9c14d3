/*
 * Declares the operations a data-access object offers for one entity type E: single and batch
 * inserts, updates keyed by a primary-key name or an IQuery, deletes, single-row and list reads,
 * counts and projections of one or several columns. Most read families have a plain list form, a
 * page form taking start and limit, and a PageVO form that carries the total count along with the
 * rows. The find family takes an IAdvQuery, which builds its own SQL, so its result type T is not
 * bound to E.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.query.PageVO;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IEntityDao<E> {

    Serializable add(E e, String... excludedFields);

    Serializable[] batchAdd(E[] es, String... excludedFields);

    /**
     * The key column is named by the field name the caller passes, so the entity's key field is
     * not fixed by the interface.
     */
    int update(E e, String entityPkName, String... excludedFields);

    int updateFields(Object e, String entityPkName, String... includedFields);

    int update(E e, IQuery query, String... excludedFields);

    int updateFields(E e, IQuery query, String... includedFields);

    int[] batchUpdate(E[] es, String entityPkName, String... excludedFields);

    int[] batchUpdateFields(Object[] es, String entityPkName, String... includedFields);

    void deleteById(String entityPkName, Object entityPkValue);

    void delete(IQuery query);

    E getById(String entityPkName, Object entityPkValue, String... excludedFields);

    E getByUnique(String uniqueName, Object uniqueValue, String... excludedFields);

    E get(IQuery query, String... excludedFields);

    long count(IQuery query);

    List<E> list(IQuery query, String... excludedFields);

    List<E> listForPage(int start, int limit, IQuery query, String... excludedFields);

    PageVO<E> listForPageBean(int start, int limit, IQuery query, String... excludedFields);

    <T> List<T> queryForList(IQuery query, String includedField, Class<T> elementClass);

    <T> List<T> queryForList(IQuery query, String includedField, Class<T> elementClass, boolean distinct);

    <T> List<T> queryForPage(int start, int limit, IQuery query, String includedField, Class<T> elementClass);

    <T> PageVO<T> queryForPageBean(int start, int limit, IQuery query, String includedField, Class<T> elementClass);

    List<Map<String, Object>> queryForList(IQuery query, String[] includedFields, Class<?>[] elementClasses);

    List<Map<String, Object>> queryForPage(int start, int limit, IQuery query, String[] includedFields, Class<?>[] elementClasses);

    PageVO<Map<String, Object>> queryForPageBean(int start, int limit, IQuery query, String[] includedFields, Class<?>[] elementClasses);


    <T> List<T> find(IAdvQuery query);

    <T> T findOne(IAdvQuery query);

    long findCount(IAdvQuery query);

    <T> List<T> findPage(int start, int limit, IAdvQuery query);

    <T> PageVO<T> findForPageBean(int start, int limit, IAdvQuery query);

}
