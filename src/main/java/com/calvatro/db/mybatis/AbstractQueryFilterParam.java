/*
 * Builds the SELECT side of a MyBatis query: selected fields and expressions, aliases, exclusions,
 * distinct, sorts, group-by and having. It does this through chainable methods that return the
 * subclass type T, and renders each part as an SQL fragment when asked. Field names become column
 * names through MybatisHelper, using the namespace, this param's prefix and
 * getEntityClassByPrefix. getSelectColumns and getOrderBy also write back into state: they mark
 * select-all and add entity fields, or give sorts a prefix, so calling them changes what later
 * calls see. Group-by and having fall back to those of non-subquery join params when this param
 * has none of its own.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.calvatro.db.query.QueryHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * T is the concrete subclass, so the unchecked (T) this casts let calls chain on the subclass's
 * own methods.
 */
public abstract class AbstractQueryFilterParam<T> extends AbstractFilterParam<T> {

    /**
     * Field names to drop when getSelectColumns expands the entity's field list; a non-empty set
     * also counts as something selected in the hasAny checks.
     */
    protected Set<String> ignoreSelectFields = Sets.newHashSet();
    protected List<ISelectItem> selects = Lists.newArrayList();  // 两种元素：字段、表达式
    /**
     * Aliases recorded by alias() for fields not yet selected; select(String) attaches them when
     * the field is added later. It is created lazily, so null means none were recorded.
     */
    private Map<String, String> aliasMap;
    private List<Sort> sorts;
    /**
     * Set by the caller or by getSelectColumns when nothing was selected; it makes
     * getSelectColumns add every DB field of the entity class.
     */
    private boolean selectAll;
    /**
     * When true, a selected field without an alias is rendered with its own field name as alias.
     */
    private boolean selectAsAlias;
    protected List<String> groupBies;          // 分组
    protected List<Filter> havings;    // Having
    protected List<String> havingCustoms;       // 自定义Having
    /**
     * When nothing is selected, makes getSelectColumns return null instead of falling back to
     * select-all.
     */
    private boolean ignoreDefaultSelects;
    protected boolean distinct;
    private String customFirst; // 自定义where中第一个子句
    private String customLast;  // 自定义where中最后一个子句

    public AbstractQueryFilterParam() {
    }

    public AbstractQueryFilterParam(boolean immutable) {
        super(immutable);
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public T distinct() {
        return distinct(true);
    }

    public T distinct(boolean distinct) {
        this.distinct = distinct;
        return (T) this;
    }

    public boolean isSelectDistinct() {
        return distinct;
    }

    /**
     * Returns the keyword or the empty string, so a template can splice it straight after SELECT.
     */
    public String getDistinct() {
        return distinct ? "distinct" : "";
    }

    public String getCustomFirst() {
        return customFirst;
    }

    public T withCustomFirst(String customFirst) {
        this.customFirst = customFirst;
        return (T) this;
    }

    public String getCustomLast() {
        return customLast;
    }

    public T withCustomLast(String customLast) {
        this.customLast = customLast;
        return (T) this;
    }


    /**
     * These return null here; getGroupBies and getHavings consult getJoinParams, so their join
     * fallback only yields anything in subclasses that override it.
     */
    public EntityQueryParam getFromSubQuery() {
        return null;
    }

    public List<ExistsQueryParam> getExistParams() {
        return null;
    }

    public List<JoinQueryParam> getJoinParams() {
        return null;
    }

    public List<SubQueryParam> getSubQueryParams() {
        return null;
    }

    public UnionQueryParam getUnionParam() {
        return null;
    }

    /**
     * Own group-by fields win: each is mapped to a column with this param's prefix, and the list
     * is returned as is, possibly empty. Otherwise the rendered group-by lists of every
     * non-subquery join are concatenated, and null is returned when that yields nothing.
     */
    public List<String> getGroupBies() {
        List<String> sqls = Lists.newArrayList();
        if (groupBies != null) {
            for (String field : groupBies) {
                sqls.add(MybatisHelper.field2Column(namespace, field, getPrefix(), this::getEntityClassByPrefix));
            }
            return sqls;
        }
        List<JoinQueryParam> joinParams = getJoinParams();
        if (joinParams != null) {
            for (JoinQueryParam joinParam : joinParams) {
                if (joinParam.isSubQuery()) {
                    continue;
                }
                List<String> joinGroupBies = joinParam.getJoinParam().getGroupBies();
                if (joinGroupBies != null) {
                    sqls.addAll(joinGroupBies);
                }
            }
        }
        return sqls.isEmpty() ? null : sqls;
    }


    /**
     * Own havings take precedence over join havings, as in getGroupBies. Each Filter is rendered
     * as column + operator string + right-hand value with no prefix passed to field2Column, while
     * custom havings are rendered with the prefix. For example, having("total", GT, 10) renders
     * the total column, GT's operator string and the filter's right side, joined with nothing
     * between them.
     */
    public List<String> getHavings() {
        List<String> sqls = Lists.newArrayList();
        if (this.havings != null || this.havingCustoms != null) {
            if (this.havings != null) {
                for (Filter f : this.havings) {
                    String column = MybatisHelper.field2Column(namespace, f.getField(), this::getEntityClassByPrefix);
                    sqls.add(column + f.getOperator().getOptString() + f.getRight());
                }
            }
            if (this.havingCustoms != null) {
                for (String custom : this.havingCustoms) {
                    String column = MybatisHelper.getCustomSql(namespace, custom, getPrefix(), this::getEntityClassByPrefix);
                    // Exact-string comparison, so the same custom having added twice appears once.
                    if (!sqls.contains(column)) {
                        sqls.add(column);
                    }
                }
            }


            return sqls;
        }
        List<JoinQueryParam> joinParams = getJoinParams();
        if (joinParams != null) {
            for (JoinQueryParam joinParam : joinParams) {
                if (joinParam.isSubQuery()) {
                    continue;
                }
                List<String> joinHavings = joinParam.getJoinParam().getHavings();
                if (joinHavings != null) {
                    sqls.addAll(joinHavings);
                }
            }
        }
        return sqls.isEmpty() ? null : sqls;
    }

    /**
     * Counts only field items, not expressions, plus exclusions or select-all; hasAnySelects below
     * counts expressions too.
     */
    public boolean hasAnySelectFields() {
        return existAnySelectFields() || !ignoreSelectFields.isEmpty() || selectAll;
    }

    /**
     * Same check without the select-all flag, so it tells whether fields were named or excluded
     * explicitly.
     */
    public boolean hasAnySelectFieldsWithExceptSelectAll() {
        return existAnySelectFields() || !ignoreSelectFields.isEmpty();
    }

    public boolean hasAnySelects() {
        return !selects.isEmpty() || !ignoreSelectFields.isEmpty() || selectAll;
    }

    public boolean hasAnySelectsWithExceptSelectAll() {
        return !selects.isEmpty() || !ignoreSelectFields.isEmpty();
    }

    public T selectAll() {
        selectAll = true;
        return (T) this;
    }

    /**
     * The exclusions take effect when getSelectColumns expands the entity's fields.
     */
    public T selectAllWithExcludes(String... excludeFields) {
        selectAll = true;
        this.excludeSelectFields(excludeFields);
        return (T) this;
    }

    public T selects(String... fields) {
        if (fields != null) {
            for (String f : fields) {
                select(f);
            }
        }
        return (T) this;
    }

    /**
     * A field already present as a field item is skipped, so repeated calls and the select-all
     * expansion never duplicate a column; an alias recorded earlier by alias() is attached here.
     * Expressions are not checked, so a field and an expression with the same text can coexist.
     */
    public T select(String field) {
        if (!selects.stream().filter(item -> item.getType() == SelectItemType.Field).anyMatch(item -> field.equals(item.getSelect()))) {

            if (aliasMap != null && aliasMap.containsKey(field)) {
                selects.add(new SelectField(field, aliasMap.get(field)));
            } else {
                selects.add(new SelectField(field));
            }
        }
        return (T) this;
    }

    /**
     * The alias is dropped if the field is already selected; alias() renames an existing item and
     * selectRepeat adds a second copy.
     */
    public T select(String field, String alias) {
        if (!selects.stream().filter(item -> item.getType() == SelectItemType.Field).anyMatch(item -> field.equals(item.getSelect()))) {
            selects.add(new SelectField(field, alias));
        }
        return (T) this;
    }

    public T selectExpression(String expression, String alias) {
        selects.add(new SelectExpression(expression, alias));
        return (T) this;
    }

    /**
     * Goes through select, so fields already selected are skipped and pending aliases apply.
     */
    public T selectType(Class<?> typeClass) {
        return selects(QueryHelper.getDBFieldNames(typeClass, null));
    }

    public T selectTypeWithExcludes(Class<?> typeClass, String... excludeFields) {
        return selects(QueryHelper.getDBFieldNames(typeClass, null, excludeFields));
    }

    public T forceSelect(String field, String alias) {
        return selectRepeat(field, alias);
    }

    /**
     * Bypasses the duplicate check, so the same field can appear under several aliases; Spring's
     * Assert throws IllegalArgumentException when either argument is null.
     */
    public T selectRepeat(String field, String alias) {
        Assert.notNull(field, "Parameter field is required");
        Assert.notNull(alias, "Parameter alias is required");
        selects.add(new SelectField(field, alias));
        return (T) this;
    }

    /**
     * 设置别名
     */
    public T alias(String field, String alias) {
        //如果列名为同一时，只会显示一列
        Optional<ISelectItem> optional = selects.stream().filter(item -> item.getType() == SelectItemType.Field).filter(item -> field.equals(item.getSelect())).findFirst();
        // Only the first field item with that name is renamed.
        if (optional.isPresent()) {
            optional.get().setAlias(alias);
        } else {
            // The field is not selected yet, so the alias is kept for a later select(field);
            // select(field, alias) and selectRepeat do not read this map.
            if (aliasMap == null) {
                aliasMap = Maps.newHashMap();
            }
            aliasMap.put(field, alias);
        }
        return (T) this;
    }


    public T withSelectAsAlias() {
        return withSelectAsAlias(true);
    }

    public T withSelectAsAlias(boolean switchOn) {
        selectAsAlias = switchOn;
        return (T) this;
    }

    public boolean isSelectAsAlias() {
        return selectAsAlias;
    }

    /**
     * 分组
     */
    public T groupBy(String... fields) {
        // Spring's Assert rejects a null or empty array. Fields are stored raw, duplicates
        // included, and mapped to columns only in getGroupBies, so the prefix at render time is
        // the one used.
        Assert.notEmpty(fields, "Parameter fields is required");
        if (this.groupBies == null) {
            this.groupBies = Lists.newArrayList();
        }
        for (String field : fields) {
            groupBies.add(field);
        }
        return (T) this;
    }

    /**
     * 添加Having
     */
    public T having(String field, Filter.Operator operator, Object value) {
        // All three arguments are required; the Filter is turned into SQL later, in getHavings.
        Assert.notNull(field, "Parameter field is required");
        Assert.notNull(operator, "Parameter operator is required");
        Assert.notNull(value, "Parameter value is required");
        if (this.havings == null) {
            this.havings = Lists.newArrayList();
        }
        this.havings.add(new Filter(field, operator, value));
        return (T) this;
    }

    /**
     * 添加自定义Having
     */
    public T having(String having) {
        Assert.notNull(having, "Parameter having is required");
        if (this.havingCustoms == null) {
            this.havingCustoms = Lists.newArrayList();
        }
        this.havingCustoms.add(having);
        return (T) this;
    }

    public T withIgnoreDefaultSelects(boolean ignoreDefaultSelects) {
        this.ignoreDefaultSelects = ignoreDefaultSelects;
        return (T) this;
    }

    @Override
    public T fromFilterParam(AbstractFilterParam<?> param) {
        // The base filter state is copied first; select, sort, distinct, grouping and having state
        // follow only when param is also a query param.
        super.fromFilterParam(param);
        if (param instanceof AbstractQueryFilterParam) {
            AbstractQueryFilterParam<?> q = (AbstractQueryFilterParam<?>) param;
            this.selects(q.getSelectFields());
            // Null lists stay null, so lazy creation and the null checks in the getters behave as
            // they do in q.
            this.setSorts(q.sorts != null ? Lists.newArrayList(q.sorts) : null);

            this.distinct = q.distinct;
            this.selectAll = q.selectAll;
            this.groupBies = q.groupBies != null ? Lists.newArrayList(q.groupBies) : null;
            this.havings = q.havings != null ? Lists.newArrayList(q.havings) : null;
            this.havingCustoms = q.havingCustoms != null ? Lists.newArrayList(q.havingCustoms) : null;
            this.ignoreDefaultSelects = q.ignoreDefaultSelects;
            this.ignoreSelectFields = Sets.newHashSet(q.ignoreSelectFields);
            // This replaces the list that the selects(...) call above appended to, so copies of
            // q's items are what remain, and later changes to either param leave the other alone.
            this.selects = Lists.newArrayList(q.selects);
            this.withSelectAsAlias(q.isSelectAsAlias());
        }
        return (T) this;
    }

    /**
     * Field names only, in selection order; expressions are left out.
     */
    public String[] getSelectFields() {
        return selects.stream()
                .filter(item -> item.getType() == SelectItemType.Field)
                .map(ISelectItem::getSelect)
                .toArray(String[]::new);
    }


    public T excludeClassFieldsWithExcept(Class<?> clazz, String... exceptFields) {
        return excludeSelectFields(QueryHelper.getDBFieldNames(clazz, null, exceptFields));
    }


    public T excludeClassFields(Class<?> clazz) {
        return excludeSelectFields(QueryHelper.getDBFieldNames(clazz, null));
    }

    public T excludeSelectFields(String... ignoreSelectFields) {
        this.ignoreSelectFields.addAll(Arrays.asList(ignoreSelectFields));
        return (T) this;
    }

    /**
     * Read-only view: it reflects later exclusions but cannot be changed through it.
     */
    public Set<String> getIgnoreSelectFields() {
        return Collections.unmodifiableSet(ignoreSelectFields);
    }

    /**
     * Matches on each sort's raw field, so a sort that has since been given a prefix still
     * matches; false when no sort list exists.
     */
    public boolean hasSort(String field) {
        if (this.sorts == null) {
            return false;
        }
        for (Sort sort : this.sorts) {
            if (field.equals(sort.getField())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnySort() {
        if (this.sorts == null) {
            return false;
        }
        return !this.sorts.isEmpty();
    }

    public T asc(String field) {
        prepareSorts();
        sorts.add(Sort.asc(field));
        return (T) this;
    }

    public T desc(String field) {
        prepareSorts();
        sorts.add(Sort.desc(field));
        return (T) this;
    }

    public T orderBy(String field, boolean asc) {
        prepareSorts();
        sorts.add(asc ? Sort.asc(field) : Sort.desc(field));
        return (T) this;
    }

    /**
     * 表达式排序
     *
     * @param expression 例如nvl(importance,0) + nvl(poster_count,0) + nvl(reply_count,0)
     */
    public T orderByExpression(String expression, boolean asc) {
        // Marked as an expression so getOrderBy renders it through getCustomSql instead of column
        // mapping.
        prepareSorts();
        sorts.add(asc ? Sort.asc(expression).withExpression() : Sort.desc(expression).withExpression());
        return (T) this;
    }

    /**
     * Every sort builder passes through here, so adding a sort to an immutable instance throws
     * IllegalStateException; the list is created lazily with room for two entries.
     */
    private void prepareSorts() {
        if (super.isImmutable()) {
            throw new IllegalStateException("This instance is immutable");
        }
        if (this.sorts == null) {
            this.sorts = new ArrayList<>(2);
        }
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    /**
     * Returns null only when there are no sorts; if every field is null the result is an empty
     * string. Sorts with a null field are skipped without a separator, because index advances only
     * for rendered entries. For example, prefix "t" with asc("name") then desc("age") gives "<name
     * column>, <age column> desc".
     */
    public String getOrderBy() {
        if (sorts == null || sorts.isEmpty()) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        String field;
        int index = 0;
        for (Sort sort : sorts) {
            if (sort.getField() == null) {
                continue;
            }
            field = sort.getField();
            boolean prefixEmpty = StringUtils.isEmpty(sort.getPrefix());
            // A sort without a prefix, on a field for which hasPrefix is false, takes this param's
            // prefix with a dot appended. The prefix is stored on the Sort itself, so it persists
            // for later renders and for any other param sharing that Sort.
            if (prefixEmpty && !hasPrefix(field)) {
                String prefix = getPrefix();
                if (prefix != null) {
                    sort.setPrefix(appendDot2Prefix(prefix));
                }
            }
            if (index++ > 0) {
                buff.append(", ");
            }
            if (sort.isExpression()) {
                // The entity class is looked up from the sort's own prefix, not from the lambda's
                // argument.
                buff.append(MybatisHelper.getCustomSql(namespace, field, sort.getPrefix(),
                        p -> getEntityClassByPrefix(sort.getPrefix())));
            } else {
                buff.append(MybatisHelper.field2Column(namespace, field, sort.getPrefix(),
                        p -> getEntityClassByPrefix(sort.getPrefix())));
            }
            if (!sort.isAsc()) {
                buff.append(" desc");
            }
        }
        return buff.toString();
    }

    public String getSelectColumns() {
        // The prefix is normalised to end with a dot, e.g. "t" becomes "t.", and passed to every
        // item.
        String p = getPrefix() != null ? getPrefix() : "";
        if (p.length() > 0 && !p.endsWith(".")) {
            p = p + '.';
        }
        boolean hasAnySelects = hasAnySelects();
        // With nothing selected, returns null when default selects are ignored; otherwise it turns
        // on select-all, which stays on afterwards.
        if (!hasAnySelects) {
            if (this.ignoreDefaultSelects) {
                return null;
            } else {
                selectAll();
            }
        }
        // Expands when select-all is on, or when only exclusions and no field items exist. The
        // entity's DB fields minus the ignored ones are appended after existing items, and
        // select's duplicate check keeps existing items and their aliases. The added fields stay
        // in selects, so a second call renders the same list.
        if ((!existAnySelectFields() && !ignoreSelectFields.isEmpty()) || selectAll) {
            String[] _ignoreSelectFields = ignoreSelectFields.toArray(new String[ignoreSelectFields.size()]);
            selects(QueryHelper.getDBFieldNames(getEntityClass(), null, _ignoreSelectFields));
        }
        StringBuilder buff = new StringBuilder();
        int idx = 0;
        for (ISelectItem selectItem : selects) {
            if (idx++ > 0) {
                buff.append(", ");
            }
            buff.append(selectItem.getSql(p, this::getEntityClassByPrefix));
        }
        return buff.toString();
    }


    protected void setSorts(List<Sort> sorts) {
        this.sorts = sorts;
    }

    /**
     * Package-private setters keep the given lists by reference, without copying.
     */
    void setGroupBies(List<String> groupBies) {
        this.groupBies = groupBies;
    }


    void setHavings(List<Filter> havings) {
        this.havings = havings;
    }


    void setHavingCustoms(List<String> havingCustoms) {
        this.havingCustoms = havingCustoms;
    }


    /**
     * True only when at least one item is a field, so expression-only selects with exclusions
     * still trigger the field expansion in getSelectColumns.
     */
    private boolean existAnySelectFields() {
        return !selects.isEmpty() && selects.stream().anyMatch(item -> item.getType() == SelectItemType.Field);
    }

    enum SelectItemType {
        Field,
        Expression
    }

    /**
     * Common shape of a selected field or expression: getSelect returns the raw text and getSql
     * renders it with its alias.
     */
    interface ISelectItem {
        String getSql(String prefix, Function<String, Class<?>> entityClassByPrefix);

        void setAlias(String alias);

        String getSelect();

        SelectItemType getType();
    }

    /**
     * Inner class that reads the enclosing param's namespace and select-as-alias switch when
     * rendering.
     */
    protected class SelectField implements ISelectItem {

        private String field;
        private String alias;

        public SelectField(String field) {this.field = field;}

        public SelectField(String field, String alias) {
            this.field = field;
            this.alias = alias;
        }

        @Override
        public String getSelect() {
            return field;
        }

        @Override
        public SelectItemType getType() {
            return SelectItemType.Field;
        }

        @Override
        public String getSql(String prefix, Function<String, Class<?>> entityClassByPrefix) {
            String column = MybatisHelper.field2Column(namespace, field, prefix,
                    entityClassByPrefix);
            // The first render stores the chosen alias, so toggling select-as-alias afterwards no
            // longer affects this item. With the switch off the alias becomes the empty string,
            // and the column is followed by a single space.
            if (alias == null) {
                alias = isSelectAsAlias() ? field : "";
            }
            return column + (alias != null ? ' ' + alias : "");
        }

        @Override
        public void setAlias(String alias) {
            this.alias = alias;
        }
    }

    protected class SelectExpression implements ISelectItem {
        private String expression;
        private String alias;

        public SelectExpression(String expression) {
            this.expression = expression;
        }

        public SelectExpression(String expression, String alias) {
            this.expression = expression;
            this.alias = alias;
        }

        @Override
        public String getSelect() {
            return expression;
        }

        @Override
        public SelectItemType getType() {
            return SelectItemType.Expression;
        }

        @Override
        public String getSql(String prefix, Function<String, Class<?>> entityClassByPrefix) {
            // Resolves with the enclosing param's getPrefix() rather than the prefix argument, and
            // appends the alias only when one was given.
            String select = MybatisHelper.getCustomSql(namespace, expression, AbstractQueryFilterParam.this.getPrefix(), entityClassByPrefix);

            return select + (alias != null ? ' ' + alias : "");
        }

        @Override
        public void setAlias(String alias) {
            this.alias = alias;
        }
    }
}
