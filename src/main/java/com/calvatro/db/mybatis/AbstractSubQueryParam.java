/*
 * Collects the conditions linking a main query param to a joined one. Each on() maps a main field
 * and a join field to columns, using their own entity classes and prefixes, and records a
 * column-to-column Filter; and(), or() and the bracket methods add connector filters. Filters are
 * kept in call order and exposed read-only through getFilters.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public abstract class AbstractSubQueryParam<T> {

    protected String namespace;
    private EntityQueryParam mainParam;
    private EntityQueryParam joinParam;
    protected Map<String, String> joinFields;
    private List<Filter> filters = Lists.newArrayList();
    /**
     * Most recently added filter; when it is null, addFilter falls back to the tail of the list.
     */
    protected Filter lastFilter;

    AbstractSubQueryParam(String namespace, EntityQueryParam mainParam, EntityQueryParam joinParam) {
        this.namespace = namespace;
        this.mainParam = mainParam;
        this.joinParam = joinParam;
    }

    public T on(String mainEntityField, String joinEntityField) {
        return on(mainEntityField, Filter.Operator.EQ, joinEntityField);
    }

    /**
     * Final, so every join condition runs the beforeOn hook and the same recording steps.
     * joinFields is keyed by main field, so a second on() with the same main field replaces the
     * mapping but still appends another filter.
     */
    public final T on(String mainEntityField, Filter.Operator operator, String joinEntityField) {
        beforeOn(mainEntityField, operator, joinEntityField);
        if (joinFields == null) {
            joinFields = Maps.newHashMap();
        }
        joinFields.put(mainEntityField, joinEntityField);
        String mainTableColumn = MybatisHelper.field2Column(namespace, mainParam.getEntityClass(), mainEntityField, mainParam.getPrefix());
        String joinTableColumn = MybatisHelper.field2Column(namespace, joinParam.getEntityClass(), joinEntityField, joinParam.getPrefix());
        addFilter(new Filter(mainTableColumn, operator, joinTableColumn));
        return (T) this;
    }

    public T and() {
        addFilter(Filter.and());
        return (T) this;
    }

    public T or() {
        addFilter(Filter.or());
        return (T) this;
    }

    public T leftBracket() {
        addFilter(Filter.leftBracket());
        return (T) this;
    }

    public T rightBracket() {
        addFilter(Filter.rightBracket());
        return (T) this;
    }

    public EntityQueryParam get() {
        return getMainParam();
    }

    public EntityQueryParam getMainParam() {
        return mainParam;
    }

    public EntityQueryParam getJoinParam() {
        return joinParam;
    }

    public Map<String, String> getJoinFields() {
        return joinFields;
    }

    public List<Filter> getFilters() {
        return Collections.unmodifiableList(filters);
    }

    protected void beforeOn(String mainEntityField, Filter.Operator operator, String joinEntityField) {
    }

    public T addFilter(Filter f) {
        // An AND is inserted automatically when the previous filter reports isRequirePostJoinOpt
        // and the new one reports isRequirePreJoinOpt, so consecutive conditions need no explicit
        // and().
        Filter _lastFilter = lastFilter;
        if (_lastFilter == null && !filters.isEmpty()) {
            _lastFilter = filters.get(filters.size() - 1);
        }
        if (_lastFilter != null && _lastFilter.isRequirePostJoinOpt() && f.isRequirePreJoinOpt()) {
            filters.add(Filter.and());
        }
        filters.add(f);
        lastFilter = f;
        return (T) this;
    }

    private String appendDot2Prefix(String prefix) {
        if (StringUtils.hasText(prefix) && !prefix.endsWith(".")) {
            return prefix + '.';
        }
        return prefix;
    }
}
