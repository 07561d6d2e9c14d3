/*
 * Builds an ordered list of query conditions through fluent calls that return the subclass type T.
 * Each addition first passes checkFilter, which can silently drop it when null-skipping is on.
 * addFilter then appends it, inserting an AND when the previous entry and the new one both ask for
 * a join. Connectors and brackets sit in the same list as conditions, so list order is expression
 * order. getFilters resolves field names to columns on demand, applies the default prefix and
 * rewrites the stored filters in place; once the instance is immutable, any addFilter that reaches
 * prepareFilters throws.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public abstract class AbstractFilterParam<T> implements IFilterParam, IEntityParam, INamespaceAware, IExecuteAware {

    /**
     * 表示这个查询条件实例是否为不可变
     */
    private boolean immutable;

    /**
     * 当值为null的时候跳过不做过滤的标记
     */
    private boolean skipNullValueFilter;

    /**
     * 值校验器
     */
    private FilterValueValidator validator = new SimpleFilterValueValidator();

    /**
     * 表示默认实体类
     */
    private Class<?> defaultEntityClass;

    /**
     * 是column时候的字段前缀
     */
    private String defaultPrefix;

    /**
     * 过滤条件
     */
    protected List<Filter> filters;

    /**
     * 标识最后一个生效的过滤条件
     */
    protected Filter lastFilter;

    protected String namespace;

    /**
     * Largest number of values kept in one IN or NOT IN filter; doBatch advances by this many
     * values per chunk, so the value must be positive.
     */
    private int inBatchSize = 1000;

    protected AbstractFilterParam() {
    }

    protected AbstractFilterParam(boolean immutable) {
        this.immutable = immutable;
    }

    @Override
    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Copies the source's filter list into a new ArrayList that still holds the same Filter
     * objects, which getFilters later rewrites in place; a null or empty source list leaves this
     * instance's filters as they were. Namespace, immutability and the null-skip flag are
     * overwritten, while entity class and prefix are taken only when this instance has none.
     * Validator, batch size and lastFilter are not copied.
     */
    @SuppressWarnings("unchecked")
    public T fromFilterParam(AbstractFilterParam<?> param) {
        List<Filter> paramFilters = param.filters;
        if (paramFilters != null && !paramFilters.isEmpty()) {
            setFilters(new ArrayList<>(paramFilters));
        }

        setNamespace(param.namespace);
        setImmutable(param.isImmutable());
        withSkipNullValueFilter(param.isSkipNullValueFilter());
        if (getEntityClass()==null && param.getEntityClass()!=null) {
            setEntityClass(param.getEntityClass());
        }
        if (getPrefix()==null && param.getPrefix()!=null){
            withPrefix(param.getPrefix());
        }

        return (T)this;
    }

    public void setInBatchSize(int inBatchSize) {
        this.inBatchSize = inBatchSize;
    }

    public boolean isImmutable() {
        return immutable;
    }

    protected void setImmutable(boolean immutable) {
        this.immutable = immutable;
    }

    @Override
    public void setEntityClass(Class<?> entityClass) {
        this.defaultEntityClass = entityClass;
    }

    @SuppressWarnings("unchecked")
    public T withEntityClass(Class<?> entityClass) {
        this.defaultEntityClass = entityClass;
        return (T)this;
    }

    public String getPrefix() {
        return defaultPrefix;
    }

    @SuppressWarnings("unchecked")
    public T withSkipNullValueFilter(boolean skipNullValueFilter) {
        this.skipNullValueFilter = skipNullValueFilter;
        return (T)this;
    }

    protected boolean isSkipNullValueFilter() {
        return skipNullValueFilter;
    }

    @SuppressWarnings("unchecked")
    public T withValidator(FilterValueValidator validator) {
        this.validator = validator;
        return (T)this;
    }

    /**
     * 此属性对于FilterParam, 是指过滤时的字段(column[即表字段] or
     * field[fieldName])均是带此前缀, 若是UpdateParam、InsertParam等实体类参数则无效. 如需要添加额外的前缀, 最终只需要一个点.".",
     * 会自动补齐点号
     *
     * @param defaultPrefix
     * @return
     */
    @SuppressWarnings("unchecked")
    public T withPrefix(String defaultPrefix) {
        this.defaultPrefix = defaultPrefix;
        return (T)this;
    }

    @Override
    public String getTable() {
        return MybatisHelper.getTable(this.namespace, this.defaultEntityClass);
    }

    @Override
    public Class<?> getEntityClass() {
        return defaultEntityClass;
    }

    @Override
    public String getEntityClassName() {
        // Requires an entity class to be set; with none, this call throws NullPointerException.
        return defaultEntityClass.getName();
    }

    /**
     * Matches against each filter's field as it was added; entries with a null field never match.
     */
    public boolean hasFilter(String field) {
        if (filters == null) {
            return false;
        }
        for (Filter filter : filters) {
            if (field.equals(filter.getField())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyFilter() {
        if (filters == null) {
            return false;
        }
        return !filters.isEmpty();
    }

    public int getFilterCount() {
        return filters != null ? filters.size() : 0;
    }

    /**
     * Rewrites each stored condition in place on every call and returns the live list rather than
     * a copy, so callers who change it change this param.
     */
    @Override
    public List<Filter> getFilters() {
        if (filters != null) {
            for (Filter filter : filters) {
                // Logic entries and entries without a field are left untouched.
                if (filter.isLogic()) {
                    continue;
                }

                String field = filter.getField();

                if (field == null) {
                    continue;
                }

                // 目前对于是否添加前缀判断标准:这里优先采用filter自身的前缀,其次为当前CustomizationParam的默认前缀;若是自身有前缀同时描述了字段,
                // 则仅以filter自身的描述为准
                // 比如: b.is_attribute 则之间认为是column
                // 而对于filter提供了前缀后添加例如'field'字段的，则需要再添加前缀

                if (StringUtils.isEmpty(filter.getPrefix()) && !hasPrefix(field)) {
                    String prefix = this.defaultPrefix;
                    if (prefix != null) {
                        filter.setPrefix(appendDot2Prefix(prefix));
                    }
                }

                // 把字段转换为列
                filter.setLeft(MybatisHelper.field2Column(namespace, field, filter.getPrefix(), this::getEntityClassByPrefix));

                // A right-hand field name is resolved with this param's default prefix as stored,
                // not the filter's own prefix. It is then moved out of the right value into a SQL
                // part, so it is carried as column text.
                if (filter.isRightAsField()) {
                    String right = (String) filter.getRight();
                    String sql=MybatisHelper.field2Column(namespace, right, this.getPrefix(),this::getEntityClassByPrefix);
                    filter.setRight(null);
                    filter.withSqlValue(SqlValue.sqlPart(sql));
                }
            }
        }

        return filters;
    }

    protected void setFilters(List<Filter> filters) {
        this.filters = filters;
    }

    public T eq(String left, Object value) {
        return addFilter(Filter.eq(left, value));
    }

    public T neq(String left, Object value) {
        return addFilter(Filter.neq(left, value));
    }

    /**
     * 大于
     *
     * @param left
     * @param value
     * @return
     */
    public T gt(String left, Object value) {
        return addFilter(Filter.gt(left, value));
    }

    /**
     * 小于
     *
     * @param left
     * @param value
     * @return
     */
    public T lt(String left, Object value) {
        return addFilter(Filter.lt(left, value));
    }

    /**
     * 大于且等于
     *
     * @param left
     * @param value
     * @return
     */
    public T gte(String left, Object value) {
        return addFilter(Filter.gte(left, value));
    }

    /**
     * 小于且等于
     *
     * @param left
     * @param value
     * @return
     */
    public T lte(String left, Object value) {
        return addFilter(Filter.lte(left, value));
    }

    /**
     * between and
     *
     * @param left
     * @param value1
     * @param value2
     * @return
     */
    public T bt(String left, Object value1, Object value2) {
        return addFilter(Filter.bt(left, value1, value2));
    }

    public T nvl(String left) {
        return addFilter(Filter.nvl(left));
    }

    public T notNvl(String left) {
        return addFilter(Filter.notNvl(left));
    }

    @SuppressWarnings("unchecked")
    public T in(String left, Collection<?> values) {
        // Spring's Assert.notEmpty throws IllegalArgumentException on a null or empty collection
        // or array; the array overloads below check the same way.
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        doBatch(left, Filter.Operator.IN, values.toArray());
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T in(String left, Object[] values) {
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        doBatch(left, Filter.Operator.IN, values);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T notIn(String left, Collection<?> values) {
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        doBatch(left, Filter.Operator.NOTIN, values.toArray());
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T notIn(String left, Object[] values) {
        Assert.notEmpty(values, "Parameter values cannot be null or empty");
        doBatch(left, Filter.Operator.NOTIN, values);
        return (T) this;
    }

    // 值数量超过inBatchSize时拆成多个条件，用OR连接并加括号
    private void doBatch(String left, Filter.Operator operator, Object[] values) {
        // With a batch size of 1000, 2500 values become "(", a 1000-value filter, OR, a 1000-value
        // filter, OR, a 500-value filter, ")"; NOT IN chunks are joined with OR too, and each
        // chunk is a freshly copied array.
        if (values.length > inBatchSize) {
            addFilter(Filter.leftBracket());
            int remain = values.length;
            int pos = 0;
            while (remain > 0) {
                int subSize = Math.min(inBatchSize, remain);
                Object[] sub = new Object[subSize];
                System.arraycopy(values, pos, sub, 0, sub.length);
                // OR goes only between chunks, never before the first one.
                if (pos > 0) {
                    this.addFilter(Filter.or());
                }
                this.addFilter(new Filter(left, operator, sub));
                pos += subSize;
                remain -= subSize;
            }
            addFilter(Filter.rightBracket());
        } else {
            addFilter(new Filter(left, operator, values));
        }
    }

    /**
     * 全模糊匹配
     *
     * @param left
     * @param value
     * @return
     */
    @SuppressWarnings("unchecked")
    public T like(String left, Object value) {
        // With null-skipping on, a null or empty value makes this method and each of the other
        // like variants return without adding anything.
        if(!checkLikeValue(value)) {
            return (T)this;
        }
        return addFilter(Filter.likeAll(left, value));
    }

    @SuppressWarnings("unchecked")
    public T likePrefix(String left, Object value) {
        if(!checkLikeValue(value)) {
            return (T)this;
        }
        return addFilter(Filter.likePrefix(left, value));
    }

    @SuppressWarnings("unchecked")
    public T likeSuffix(String left, Object value) {
        if(!checkLikeValue(value)) {
            return (T)this;
        }
        return addFilter(Filter.likeSuffix(left, value));
    }

    @SuppressWarnings("unchecked")
    public T notLike(String left, Object value) {
        if(!checkLikeValue(value)) {
            return (T)this;
        }
        return addFilter(Filter.notLike(left, value));
    }

    @SuppressWarnings("unchecked")
    public T notLikePrefix(String left, Object value) {
        if(!checkLikeValue(value)) {
            return (T)this;
        }
        return addFilter(Filter.notLikePrefix(left, value));
    }

    @SuppressWarnings("unchecked")
    public T notLikeSuffix(String left, Object value) {
        if(!checkLikeValue(value)) {
            return (T)this;
        }
        return addFilter(Filter.notLikeSuffix(left, value));
    }

    /**
     * When rightAsField is true, right is a field name and only becomes a column when getFilters
     * runs; when it is false, right is wrapped by SqlPart.sql as raw SQL text.
     */
    public T filterField(String left, Filter.Operator operator, String right, boolean rightAsField) {
        if (rightAsField) {
            // 右值作为字段，在getFilters时转换为列
            return addFilter(new Filter(left, operator, right).withRightAsField());
        } else {
            return addFilter(new Filter(left, operator).withSqlValue(Filter.SqlPart.sql(right)));
        }
    }

    public T filterField(String left, Filter.Operator operator, String right) {
        return filterField(left, operator, right, false);
    }

    /**
     * and过滤条件
     *
     * @return
     */
    public T and() {
        return addFilter(Filter.and());
    }

    /**
     * or过滤条件
     *
     * @return
     */
    public T or() {
        return addFilter(Filter.or());
    }

    public T leftBracket() {
        return addFilter(Filter.leftBracket());
    }

    public T rightBracket() {
        return addFilter(Filter.rightBracket());
    }

    @SuppressWarnings("unchecked")
    public T orBracket(Filter... filters) {
        bracket(Filter.or(), filters);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T andBracket(Filter... filters) {
        bracket(Filter.and(), filters);
        return (T) this;
    }

    /**
     * 用joinFilter连接有效的过滤条件，有效条件多于一个时加括号
     *
     * @param joinFilter
     * @param filters
     * @see #andBracket(Filter...)
     */
    protected void bracket(Filter joinFilter, Filter... filters) {
        boolean[] checkRslts = new boolean[filters.length];

        int validFilterCount = 0;
        for (int i = 0; i < filters.length; i++) {
            checkRslts[i] = checkFilter(filters[i]);
            if (checkRslts[i]) {
                validFilterCount++;
            }
        }

        if (validFilterCount > 1) {// 只有存在2个及以上有效filter的情况才使用括号
            leftBracket();// 使用括号
        }

        boolean added = false;
        for (int i = 0; i < filters.length; i++) {
            if (checkRslts[i]) {
                if (added) {
                    addFilter(joinFilter);
                }

                addFilter(filters[i]);
                added = true;
            }
        }

        if (validFilterCount > 1) {// 只有存在2个及以上有效filter的情况才使用括号
            rightBracket();// 使用括号
        }
    }

    /**
     * 把过滤条件添加进列表中
     *
     * @param filter
     * @return
     */
    @SuppressWarnings("unchecked")
    public T addFilter(Filter filter) {
        // A rejected filter returns before prepareFilters runs, so even an immutable instance does
        // not throw for it.
        if (!checkFilter(filter)) {
            return (T) this;
        }

        prepareFilters();
        Filter _lastFilter = lastFilter;
        // lastFilter stays null until this instance first adds a filter, so a list supplied
        // through setFilters or fromFilterParam is read from its tail.
        if (_lastFilter == null && !filters.isEmpty()) {
            _lastFilter = filters.get(filters.size() - 1);
        }

        // An AND is inserted only when the previous entry asks for a following join and the new
        // one asks for a preceding join; otherwise the filter goes directly after the previous
        // entry.
        if (_lastFilter != null && _lastFilter.isRequirePostJoinOpt() && filter.isRequirePreJoinOpt()) {
            this.filters.add(Filter.and());
        }

        this.filters.add(filter);

        // 标记最后一个有效条件
        this.lastFilter = filter;

        return (T) this;
    }

    /**
     * Removes only the first entry whose field matches, plus a logic entry directly before it: [a,
     * j, b] with j a logic entry becomes [a] when b is removed. If the two entries before the
     * match are both logic, it throws IllegalStateException, with the match already removed. It
     * neither checks immutability nor updates lastFilter.
     */
    @SuppressWarnings("unchecked")
    public T removeFilter(String field) {
        if (this.filters == null)
            return (T) this;

        int matchIndex = -1;
        int idx = 0;
        for (Filter f : this.filters) {
            if (field.equals(f.getField())) {
                matchIndex = idx;
                break;
            }
            idx++;
        }

        if (matchIndex != -1) {
            this.filters.remove(matchIndex);
            if (matchIndex > 0) {
                int lastIndex = matchIndex - 1;
                Filter lf = this.filters.get(lastIndex);
                if (lf.isLogic()) {

                    if (lastIndex > 0) {
                        Filter llf = this.filters.get(lastIndex - 1);
                        if (llf.isLogic()) {
                            throw new IllegalStateException("Cannot remove filter: " + field + ", filters is too complicated");
                        }
                    }

                    this.filters.remove(lastIndex);
                }
            }
        }

        return (T) this;
    }

    /**
     * 获取所有满足条件的查询filter， 支持字段的多次查询。
     * @param field
     * @return
     */
    public List<Filter> getFiltersByField(String field){
        // Returns a new list of every non-logic entry on the field, in list order; the entries are
        // the stored Filter objects, so editing them changes this param.
        List<Filter> rslt = Lists.newArrayList();

        if(this.filters != null){
            for (Filter f : this.filters) {
                if( !f.isLogic() && field.equals(f.getField()) )
                    rslt.add(f);
            }
        }

        return rslt;
    }

    /**
     * 校验过滤条件，检验是否加入到过滤条件列表中
     *
     * @param filter
     * @return
     */
    protected boolean checkFilter(Filter filter) {
        // Order matters: a null filter is rejected, an SQL-valued filter always passes, and
        // without null-skipping everything else passes. With null-skipping, NULL and NOT NULL
        // tests pass, BT needs both bounds to be valid, and any other non-logic filter needs a
        // valid right value.
        if (filter == null) {
            return false;
        }
        if(filter.getIsSqlValue()){
            return true;
        }
        if (skipNullValueFilter
                && (filter.getOperator() == Filter.Operator.NULL || filter.getOperator() == Filter.Operator.NOTNULL)) {
            return true;
        }

        if (skipNullValueFilter && filter.getOperator() == Filter.Operator.BT) {
            // BT keeps its bounds as an Object array in the right value, with the lower bound
            // first.
            Object[] values = (Object[]) filter.getRight();
            return this.validator.checkValue(values[0]) && this.validator.checkValue(values[1]);
        }

        // 如果需要过滤null值，则对非逻辑条件过滤条件值进行校验
        if (skipNullValueFilter && !filter.isLogic() && !this.validator.checkValue(filter.getRight())) {
            return false;
        }

        return true;
    }

    protected void prepareFilters() {
        // Throws before the list is created, so an immutable instance with no filters keeps
        // filters null.
        if (this.immutable) {
            throw new IllegalStateException("This instance is immutable");
        }

        if (this.filters == null) {
            this.filters = new ArrayList<Filter>(5);
        }
    }

    protected String appendDot2Prefix(String prefix) {
        // Turns "b" into "b." and leaves "b." alone; null, empty and blank prefixes come back
        // unchanged.
        if (StringUtils.hasText(prefix) && !prefix.endsWith(".")) {
            return prefix + ".";
        }
        return prefix;
    }

    protected boolean hasPrefix(String field) {
        // Any dot counts, so "b.is_attribute" is treated as already qualified.
        return field != null && field.indexOf(".") != -1;
    }

    protected Class<?> getEntityClassByPrefix(String prefix){
        // Ignores the prefix and always returns the default entity class; a subclass can override
        // it to map prefixes to other classes.
        return this.defaultEntityClass;
    }

    /**
     * 校验like值是否有效
     * @param value
     * @return
     */
    protected boolean checkLikeValue(Object value) {
        if(skipNullValueFilter && StringUtils.isEmpty(value)) {
            return false;
        }
        return true;
    }

}
