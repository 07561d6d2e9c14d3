/*
 * Builds a SQL query as text through chained calls, writing column names as ${field} and table
 * names or subqueries as #{name} placeholders, and collecting each bound value in call order.
 * Conditions go into the join's ON text in from while isOnFilter is set (after a join or on), and
 * into filters (where, group by, having) otherwise. Sorts go to a separate buffer that only
 * toSortSQL returns. toAdvQuerySQL puts together select, from, filters and union, resolving
 * placeholders through the MapperProvider. Because values follow call order while the text follows
 * that fixed section order, the ? marks match getValues() only when calls follow the same order.
 */
package com.calvatro.db.jdbc;

import com.calvatro.db.dao.MapperProvider;
import com.calvatro.db.dao.mapper.ColumnMapper;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.ArrayUtils;
import com.calvatro.db.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class Query implements IQuery, IAdvQuery {

    /**
     * Plain identifiers, optionally with backticks and dotted parts, count as fields to map:
     * "u.name" matches and becomes ${u.name}, while "count(*)" or "a b" does not match and is
     * written as raw text.
     */
    private static final Pattern FIELD_REGEX = Pattern.compile("[`\\w]+[.$\\d\\w]*");

    /**
     * Shared instance built with immutable set, so any method that calls addField throws
     * UnsupportedOperationException on it.
     */
    public static final Query EMPTY = new Query(true);

    /**
     * Positional parameters in the order they were added, including values copied from subqueries
     * when they are attached.
     */
    protected List<Object> values = new LinkedList<Object>();
    protected Class<?> defaultEntityClazz;
    private int filterIndex = 0;
    private int sortIndex = 0;
    private int groupByIndex = 0;
    private int havingIndex = 0;
    /**
     * Largest number of ? marks in one in/not in list; longer arrays are split into groups of this
     * size.
     */
    private int inBatchSize = 1000;
    /**
     * Per-field prefix overrides, stored without a trailing dot; getFieldPrefix adds the dot back.
     */
    private Map<String, String> prefixMap = new HashMap<String, String>();
    /**
     * Every name that toPlaceHolder turned into ${name}; getColumnMap resolves exactly these.
     */
    private Set<String> columnPlaceHolders = new HashSet<String>();
    /**
     * Names passed through addField, read by hasField; select and function do not add to it.
     */
    private Set<String> fieldSet = new HashSet<String>();
    private boolean distinct;

    private String defaultPrefix;
    private boolean or;
    /**
     * Count of pending opening brackets, written just after the next WHERE or ON connector.
     */
    private int delayBrackets;
    /**
     * Column map cached on the first render and reused afterwards, so it holds only the
     * placeholders present at that time.
     */
    private Map<String, String> columnMap;

    protected StringBuilder select;

    /**
     * Holds the from clause and also the ON conditions of joins.
     */
    protected StringBuilder from;

    /**
     * Holds where, group by and having text in the order they were called.
     */
    protected StringBuilder filters;

    protected StringBuilder sorts;

    protected StringBuilder union;

    private boolean immutable;
    private int subQueryNameSequence = 1;

    private int onIndex = 0;
    private int selectIndex = 0;
    /**
     * True after a join or on(); routes appendFilter and appendSubQuery to the ON clause until
     * where() resets it.
     */
    private boolean isOnFilter;

    /**
     * Subqueries keyed by their sub_N name, one map per section, so that each render method only
     * replaces the #{...} marks it wrote.
     */
    private Map<String, IAdvQuery> filterSubQuerysMap = new HashMap<String, IAdvQuery>(0);
    private Map<String, IAdvQuery> selectSubQuerysMap = new HashMap<String, IAdvQuery>(0);
    private Map<String, IAdvQuery> fromSubQuerysMap = new HashMap<String, IAdvQuery>(0);
    private Map<String, IAdvQuery> unionSubQuerysMap = new HashMap<String, IAdvQuery>(0);
    /**
     * Prefix or alias mapped to an entity class, used both for table names in getFrom and for
     * column lookup in getColumnName.
     */
    private Map<String, Class<?>> entitiesMap = new LinkedHashMap<String, Class<?>>();
    private Map<String, Class<?>> resultTypeMap = new LinkedHashMap<String, Class<?>>();



    //  ** 初始化SQL片段缓冲区
    {
    	select = new StringBuilder();
        from = new StringBuilder();
        filters = new StringBuilder();
        sorts = new StringBuilder();
        union = new StringBuilder();
    }

    public Query() {
    }

    public Query(boolean immutable) {
        this.immutable = immutable;
    }

    /**
     * 当前查询是否含有某个字段
     *
     * @param fieldName
     * @return
     */
    public boolean hasField(String fieldName) {
        return fieldSet.contains(fieldName);
    }

    public Query leftBracket() {
        delayBrackets++;
        return this;
    }

    /**
     * Writes the closing bracket at once into whichever buffer is current, unlike leftBracket,
     * which waits for the next condition.
     */
    public Query rightBracket() {
        (isOnFilter ? from : filters).append(" )");
        return this;
    }

    /**
     * The flag stays on: every later connector in where, having and on uses " or " until and() is
     * called.
     */
    public Query or() {
        or = true;
        return this;
    }

    public Query and() {
        or = false;
        return this;
    }

    /**
     * Each comparison method records the field, appends its condition through appendFilter (ON or
     * WHERE), then adds its value so the ? order matches.
     */
    public Query eq(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " = ?");
        values.add(value);
        return this;
    }

    public Query neq(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " <> ?");
        values.add(value);
        return this;
    }

    public Query gt(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " > ?");
        values.add(value);
        return this;
    }

    public Query lt(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " < ?");
        values.add(value);
        return this;
    }

    public Query gte(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " >= ?");
        values.add(value);
        return this;
    }

    public Query lte(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " <= ?");
        values.add(value);

        return this;
    }

    public Query bt(String fieldName, Object value1, Object value2) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " between ? and ?");
        values.add(value1);
        values.add(value2);
        return this;
    }

    public Query nvl(String fieldName) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " is null");
        return this;
    }

    public Query nnvl(String fieldName) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " is not null");
        return this;
    }

    public Query like(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " like ?");
        values.add(value);
        return this;
    }

    public Query nlike(String fieldName, Object value) {
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " not like ?");
        values.add(value);
        return this;
    }

    /**
     * A one-element array becomes "= ?"; an empty array falls through to the last branch and
     * yields "in ()".
     */
    public Query in(String fieldName, Object[] array) {
        addField(fieldName);
        if (array.length == 1) {
            appendFilter(toPlaceHolder(fieldName) + " = ?");
            values.add(array[0]);
        }
        // ** 如果in的参数太多，是用 or处理
        else if (array.length > inBatchSize) {
            StringBuilder condition = new StringBuilder("(");
            int remain = array.length;
            int pos = 0;
            while (remain > 0) {
                int subSize = Math.min(inBatchSize, remain);
                String[] sub = new String[subSize];
                Arrays.fill(sub, 0, sub.length, "?");
                if (pos > 0) {
                    condition.append(" or ");
                }
                condition.append(toPlaceHolder(fieldName) + " in (" + ArrayUtils.join(sub, ", ") + ")");
                for (int i = pos; i < pos + subSize; i++) {
                    values.add(array[i]);
                }
                pos += subSize;
                remain -= subSize;
            }
            condition.append(")");
            appendFilter(condition.toString());
        } else {
            String[] paramPlaceHolders = new String[array.length];
            Arrays.fill(paramPlaceHolders, 0, paramPlaceHolders.length, "?");
            appendFilter(toPlaceHolder(fieldName) + " in (" + ArrayUtils.join(paramPlaceHolders, ", ") + ")");
            for (Object obj : array) {
                values.add(obj);
            }
        }
        return this;
    }

    public Query nin(String fieldName, Object[] array) {
        addField(fieldName);
        if (array.length == 1) {
            appendFilter(toPlaceHolder(fieldName) + " <> ?");
            values.add(array[0]);
        }
        // ** 如果not in的参数太多，是用 and处理
        else if (array.length > inBatchSize) {
            StringBuilder condition = new StringBuilder("(");
            int remain = array.length;
            int pos = 0;
            while (remain > 0) {
                int subSize = Math.min(inBatchSize, remain);
                String[] sub = new String[subSize];
                Arrays.fill(sub, 0, sub.length, "?");
                if (pos > 0) {
                    condition.append(" and ");
                }
                condition.append(toPlaceHolder(fieldName) + " not in (" + ArrayUtils.join(sub, ", ") + ")");
                for (int i = pos; i < pos + subSize; i++) {
                    values.add(array[i]);
                }
                pos += subSize;
                remain -= subSize;
            }
            condition.append(")");
            appendFilter(condition.toString());
        } else {
            String[] paramPlaceHolders = new String[array.length];
            Arrays.fill(paramPlaceHolders, 0, paramPlaceHolders.length, "?");
            appendFilter(toPlaceHolder(fieldName) + " not in (" + ArrayUtils.join(paramPlaceHolders, ", ") + ")");
            for (Object obj : array) {
                values.add(obj);
            }
        }
        return this;
    }

    /**
     * The subquery is written as #{sub_N} and its values are added now, so it must be attached at
     * the point where its ? marks appear.
     */
    public Query filterSubQuery(String fieldName, String operator, IAdvQuery query) {
        String subQueryName = getSubQueryName();
        addField(fieldName);
        appendFilter(toPlaceHolder(fieldName) + " " + operator + " (#{" + subQueryName + "})");
        appendSubQuery(query, subQueryName);
        return this;
    }

    public Query existsSubQuery(IAdvQuery query) {
        String subQueryName = getSubQueryName();
        appendFilter("exists  (#{" + subQueryName + "})");
        appendSubQuery(query, subQueryName);
        return this;
    }

    public Query notExistsSubQuery(IAdvQuery query) {
        String subQueryName = getSubQueryName();
        appendFilter("not exists  (#{" + subQueryName + "})");
        appendSubQuery(query, subQueryName);
        return this;
    }

    /**
     * 获取sql或者sql片段
     *
     * @return
     */
    @Override
    public String toQuerySQL(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        // Filter subqueries are rendered with their own default entity class and substituted
        // first, then ${field} marks here are mapped with this query's class.
        String _filters = filters.toString();

        if (filterSubQuerysMap.size() > 0) {
            Map<String, String> subQueryPlaceHolderMap = new HashMap<String, String>(filterSubQuerysMap.size());
            for (String subQueryAlias : filterSubQuerysMap.keySet()) {
                IAdvQuery subQuery = filterSubQuerysMap.get(subQueryAlias);
                StringBuilder subQueryString = new StringBuilder();
                subQueryString.append(subQuery.toAdvQuerySQL(subQuery.getDefaultEntityClass(), mapperProvider));
                subQueryPlaceHolderMap.put(subQueryAlias, subQueryString.toString());
            }
            _filters = Strings.replace(_filters, subQueryPlaceHolderMap, "#{", "}");
        }

        Map<String, String> columnPlaceHolderMap = getColumnMap(defaultEntityClass, mapperProvider.getColumnMapper());
        return Strings.replace(_filters, columnPlaceHolderMap);
    }

    /**
     * 获取排序SQL，获取sql或者sql片段
     *
     * @return
     */
    @Override
    public String toSortSQL(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        Map<String, String> columnPlaceHolderMap = getColumnMap(defaultEntityClass, mapperProvider.getColumnMapper());
        return Strings.replace(sorts.toString(), columnPlaceHolderMap);
    }

    /**
     * 获取参数
     *
     * @return
     */
    @Override
    public Object[] getValues() {
        return values.toArray();
    }

    /**
     * 获取完整的查询SQL：select、from、过滤条件及union
     */
    @Override
    public String toAdvQuerySQL(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        // Sorts are not included; callers append toSortSQL separately.
        return getSelect(defaultEntityClass, mapperProvider) + getFrom(defaultEntityClass, mapperProvider)
                + toQuerySQL(defaultEntityClass, mapperProvider) + getUnion(defaultEntityClass, mapperProvider);
    }

    @Override
    public Map<String, Class<?>> getResultType() {
        return resultTypeMap;
    }


    /**
     * Group by and having write into the filters buffer, so they follow any where conditions
     * already there and must be called after them.
     */
    public Query groupBy(String fieldName) {
        appendGroupByHead();
        filters.append(toPlaceHolder(fieldName));
        return this;
    }

    public Query havingCustom(String condition) {
        appendHavingHead();
        filters.append(condition);
        return this;
    }

    /**
     * The operator is followed directly by "?", so having("count", "id", ">", 5) writes
     * "count(${id}) >?" and binds 5.
     */
    public Query having(String function, String fieldName, String operator, Object value) {
        addField(fieldName);
        havingCustom(function + "(" + toPlaceHolder(fieldName) + ") " + operator + "?");
        values.add(value);
        return this;
    }

    public Query havingDistinct(String function, String fieldName, String operator, Object value) {
        addField(fieldName);
        havingCustom(function + "(distinct " + toPlaceHolder(fieldName) + ") " + operator + "?");
        values.add(value);
        return this;
    }

    public Query asc(String fieldName) {
        addField(fieldName);
        appendSortHead();
        sorts.append(toPlaceHolder(fieldName) + " asc");
        return this;
    }

    public Query desc(String fieldName) {
        addField(fieldName);
        appendSortHead();
        sorts.append(toPlaceHolder(fieldName) + " desc");
        return this;
    }

    public Query sortCustom(String sort, boolean isAsc) {
        appendSortHead();
        sorts.append(sort + (isAsc ? " asc" : " desc"));
        return this;
    }

    /**
     * 当前查询的默认实体类型，用于解析字段名称
     */
    @Override
    public Class<?> getDefaultEntityClass() {
        return defaultEntityClazz;
    }

    /**
     * A trailing dot is stripped here and added back by getFieldPrefix, so "t" and "t." give the
     * same result.
     */
    public Query setDefaultPrefix(String defaultPrefix) {
        this.defaultPrefix = getPrefix(defaultPrefix);
        return this;
    }

    public Query setPrefix(String fieldName, String prefix) {
        prefixMap.put(fieldName, getPrefix(prefix));
        return this;
    }

    /**
     * Registers a prefix for column lookup and table mapping without writing anything to the from
     * text.
     */
    public Query addEntity(Class<?> entityClass, String prefix) {
        entitiesMap.put(getPrefix(prefix), entityClass);
        return this;
    }

    /**
     * Stored under the empty prefix, the key used for the unprefixed result type.
     */
    public Query setResultType(Class<?> resultType) {
        resultTypeMap.put("", resultType);
        return this;
    }

    public Query addResultType(String prefix, Class<?> resultType) {
        resultTypeMap.put(getPrefix(prefix), resultType);
        return this;
    }


    public Query selectCustom(String customSelect) {
        appendSelectHead();
        select.append(customSelect);
        return this;
    }

    /**
     * The subquery's values are added at call time, so select items should come before other bound
     * conditions.
     */
    public Query selectSubQuery(IAdvQuery query) {
        String subQueryName = getSubQueryName();
        selectSubQuerysMap.put(subQueryName, query);
        appendSelectHead();
        select.append("(#{").append(subQueryName).append("})");
        Object[] subValues = query.getValues();
        if (subValues != null) {
            values.addAll(Arrays.asList(subValues));
        }
        return this;
    }

    public Query select(String fieldName) {
        return select(fieldName, null);
    }

    /**
     * A null or empty alias gives an empty string, leaving "${field} " with a trailing space.
     */
    public Query select(String fieldName, String alias) {
        appendSelectHead();
        select.append(toPlaceHolder(fieldName) + " " + getAlias(alias));
        return this;
    }

    /**
     * A prefix without a dot gets one, so "u" becomes "u."; a null prefix is passed on unchanged.
     */
    public Query selectEntity(Class<?> entityClass, String prefix, String... excludeFields) {
        if (prefix != null && prefix.indexOf(".") == -1) {
            prefix += ".";
        }
        String[] fieldNames = QueryHelper.getDBFieldNames(entityClass, prefix, excludeFields);
        for (String fieldName : fieldNames) {
            select(fieldName, "");
        }
        return this;
    }

    /**
     * Takes effect only if called before the first select item, because appendSelectHead writes
     * "distinct" only with the select keyword.
     */
    public Query distinct() {
        distinct = true;
        return this;
    }

    public Query count(String fieldName, String alias) {
        return function("count", fieldName, alias);
    }

    public Query sum(String fieldName, String alias) {
        return function("sum", fieldName, alias);
    }

    public Query max(String fieldName, String alias) {
        return function("max", fieldName, alias);
    }

    public Query min(String fieldName, String alias) {
        return function("min", fieldName, alias);
    }

    public Query avg(String fieldName, String alias) {
        return function("avg", fieldName, alias);
    }

    public Query function(String function, String fieldName, String alias) {
        return selectCustom(function + "(" + toPlaceHolder(fieldName) + ") " + getAlias(alias));
    }

    public Query where() {
        isOnFilter = false;
        return this;
    }

    /**
     * The raw condition is not converted to placeholders and always goes to WHERE, even right
     * after a join.
     */
    public Query where(String condition) {
        isOnFilter = false;
        appendFilterHead();
        filters.append(condition);
        return this;
    }

    public Query where(String leftFieldName, String operator, String rightFieldName) {
        isOnFilter = false;
        addField(leftFieldName);
        addField(rightFieldName);
        appendFilter(toPlaceHolder(leftFieldName) + " " + operator + " " + toPlaceHolder(rightFieldName));
        return this;
    }

    public Query from(Class<?> entityClass) {
        return from(entityClass, "");
    }

    /**
     * The first from() fixes defaultEntityClazz and, unless setDefaultPrefix came first, the default
     * prefix, which later from() calls do not change. The entity is registered under its alias for
     * column resolution.
     */
    public Query from(Class<?> entityClass, String alias) {
        alias = getAlias(alias);

        if (defaultEntityClazz == null) {
            defaultEntityClazz = entityClass;
        }
        if (defaultPrefix == null) {
            defaultPrefix = alias;
        }

        entitiesMap.put(alias, entityClass);
        // #{SimpleName} is replaced by getFrom with the table name from the table mapper.
        from.append(" from #{").append(entityClass.getSimpleName()).append("} ").append(alias);
        return this;
    }


    /**
     * Raw text appended as is, with no placeholders registered and the default entity unchanged.
     */
    public Query fromCustom(String customFrom) {
        from.append(customFrom);
        return this;
    }

    public Query fromSubQuery(IAdvQuery subQuery, String alias) {
        if (StringUtils.isEmpty(alias)) {
            alias = getSubQueryName();
        }
        // A derived table has no ON clause, so where() makes the next conditions go to WHERE; a
        // missing alias becomes the next sub_N name.
        return doSubQuery(subQuery, alias, "from").where();
    }

    public Query join(Class<?> entityClass, String alias) {
        return doJoin(entityClass, alias, "join");
    }

    public Query leftJoin(Class<?> entityClass, String alias) {
        return doJoin(entityClass, alias, "left join");
    }

    public Query rightJoin(Class<?> entityClass, String alias) {
        return doJoin(entityClass, alias, "right join");
    }

    protected Query doJoin(Class<?> entityClass, String alias, String join) {
        // The counter reset makes the next ON condition start with " on ", and isOnFilter keeps
        // conditions in this join until where() is called.
        Assert.notNull(alias, "Parameter alias is required");

        alias = getAlias(alias);
        entitiesMap.put(alias, entityClass);
        from.append(" ").append(join).append(" #{").append(entityClass.getSimpleName()).append("} ").append(alias);
        onIndex = 0;
        isOnFilter = true;
        return this;
    }

    public Query joinSubQuery(IAdvQuery query, String alias) {
        return doSubQuery(query, alias, "join");
    }

    public Query leftJoinSubQuery(IAdvQuery query, String alias) {
        return doSubQuery(query, alias, "left join");
    }

    public Query rightJoinSubQuery(IAdvQuery query, String alias) {
        return doSubQuery(query, alias, "right join");
    }

    public Query on() {
        isOnFilter = true;
        return this;
    }

    public Query on(String condition) {
        isOnFilter = true;
        appendOnHead();
        from.append(condition);
        return this;
    }

    public Query on(String leftFieldName, String rightFieldName) {
        // Passes " = " with spaces because the three-argument form joins the operator with no
        // spaces added.
        return on(leftFieldName, " = ", rightFieldName);
    }

    /**
     * Always writes into the ON text directly, not through appendFilter, and leaves isOnFilter
     * set.
     */
    public Query on(String leftFieldName, String operator, String rightFieldName) {
        addField(leftFieldName);
        addField(rightFieldName);
        appendOnHead();
        from.append(toPlaceHolder(leftFieldName) + operator + toPlaceHolder(rightFieldName));
        isOnFilter = true;
        return this;
    }


    public Query union(IAdvQuery query) {
        return doUnion(query, "union");
    }

    public Query unionAll(IAdvQuery query) {
        return doUnion(query, "union all");
    }


    /**
     * Unqualified fields resolve with the defaultEntityClass of the first call, since later calls
     * return the cached map.
     */
    protected Map<String, String> getColumnMap(Class<?> defaultEntityClass, ColumnMapper columnMapper) {
        if (columnMap == null) {
            columnMap = new HashMap<String, String>();
            for (String fieldName : columnPlaceHolders) {
                columnMap.put(fieldName, getColumnName(fieldName, defaultEntityClass, columnMapper));
            }
        }
        return columnMap;
    }

    /**
     * A per-field prefix wins over the default; a non-blank prefix gets a dot, so "t" gives "t."
     * and a blank prefix gives "".
     */
    protected String getFieldPrefix(String fieldName) {
        String prefix = prefixMap.get(fieldName);
        if (prefix == null) {
            prefix = defaultPrefix;
        }
        if (StringUtils.hasText(prefix)) {
            if (prefix.endsWith(".")) {
                return prefix;
            } else {
                return prefix + ".";
            }
        } else {
            return "";
        }
    }

    protected void addField(String fieldName) {
        if (immutable) {
            throw new UnsupportedOperationException();
        } else {
            fieldSet.add(fieldName);
        }
    }

    protected void appendFilterHead() {
        // The post-increment makes the first condition write " where " and later ones write the
        // current connector; brackets from leftBracket come after the connector.
        if (filterIndex++ == 0) {
            filters.append(" where ");
        } else if (or) {
            filters.append(" or ");
        } else {
            filters.append(" and ");
        }
        while (delayBrackets > 0) {
            filters.append("( ");
            delayBrackets--;
        }
    }

    protected void appendHavingHead() {
        if (havingIndex++ == 0) {
            filters.append(" having ");
        } else if (or) {
            filters.append(" or ");
        } else {
            filters.append(" and ");
        }
    }

    protected void appendGroupByHead() {
        if (groupByIndex++ == 0) {
            filters.append(" group by ");
        } else {
            filters.append(", ");
        }
    }

    protected void appendSortHead() {
        if (sortIndex++ == 0) {
            sorts.append(" order by ");
        } else {
            sorts.append(", ");
        }
    }

    /**
     * Matching names are recorded for column mapping; anything else, such as an expression, is
     * passed through as typed.
     */
    protected String toPlaceHolder(String fieldName) {
        if (FIELD_REGEX.matcher(fieldName).matches()) {
            columnPlaceHolders.add(fieldName);
            return "${" + fieldName + "}";
        } else {
            return fieldName;
        }
    }

    /**
     * One counter per query serves filter, select, from and union subqueries, giving sub_1, sub_2
     * and so on with no name repeated.
     */
    protected String getSubQueryName() {
        return "sub_" + (subQueryNameSequence++);
    }

    protected String getAlias(String alias) {
        if (alias == null || "".equals(alias)) {
            return "";
        } else {
            return alias;
        }
    }

    /**
     * The alias is both the #{...} key and the SQL alias, e.g. " join (#{a}) a" becomes the
     * rendered subquery followed by a.
     */
    protected Query doSubQuery(IAdvQuery query, String alias, String join) {
        Assert.notNull(alias, "Parameter alias is required");

        alias = getAlias(alias);
        fromSubQuerysMap.put(alias, query);
        from.append(" ").append(join).append(" (#{").append(alias).append("}) ").append(alias);

        Object[] subValues = query.getValues();
        if (subValues != null) {
            values.addAll(Arrays.asList(subValues));
        }
        onIndex = 0;
        isOnFilter = true;
        return this;
    }

    protected Query doUnion(IAdvQuery query, String _union) {
        String subQueryName = getSubQueryName();
        unionSubQuerysMap.put(subQueryName, query);
        // The union text gets no column mapping in getUnion, only subquery substitution.
        union.append(" ").append(_union).append(" #{").append(subQueryName).append("}");
        Object[] subValues = query.getValues();
        if (subValues != null) {
            values.addAll(Arrays.asList(subValues));
        }
        return this;
    }

    protected void appendFilter(String condition) {
        if (isOnFilter) {
            appendOnHead();
            from.append(condition);
        } else {
            appendFilterHead();
            filters.append(condition);
        }
    }

    /**
     * A subquery used in an ON condition sits in the from text, so it must go in fromSubQuerysMap
     * for getFrom to replace it.
     */
    protected void appendSubQuery(IAdvQuery query, String subQueryName) {
        if (isOnFilter) {
            fromSubQuerysMap.put(subQueryName, query);
        } else {
            filterSubQuerysMap.put(subQueryName, query);
        }
        Object[] subValues = query.getValues();
        if (subValues != null) {
            values.addAll(Arrays.asList(subValues));
        }
    }

    protected void appendSelectHead() {
        if (selectIndex++ == 0) {
            select.append("select ");
            if (distinct) select.append("distinct ");
        } else {
            select.append(", ");
        }
    }

    protected void appendOnHead() {
        // Same connector and bracket rules as appendFilterHead, with a separate counter that
        // doJoin and doSubQuery reset for each join.
        if (onIndex++ == 0) {
            from.append(" on ");
        } else if (or) {
            from.append(" or ");
        } else {
            from.append(" and ");
        }
        while (delayBrackets > 0) {
            from.append("( ");
            delayBrackets--;
        }
    }

    /**
     * Strips one trailing dot: "t." gives "t", null gives "".
     */
    protected String getPrefix(String prefix) {
        if (prefix == null) return "";
        if (prefix.endsWith(".")) {
            return prefix.substring(0, prefix.length() - 1);
        }
        return prefix;
    }

    protected String getSelect(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        String _select = select.toString();

        if (selectSubQuerysMap.size() > 0) {
            Map<String, String> subQueryPlaceHolderMap = new HashMap<String, String>(selectSubQuerysMap.size());
            for (String subQueryAlias : selectSubQuerysMap.keySet()) {
                IAdvQuery subQuery = selectSubQuerysMap.get(subQueryAlias);
                StringBuilder subQueryString = new StringBuilder();
                subQueryString.append(subQuery.toAdvQuerySQL(subQuery.getDefaultEntityClass(), mapperProvider));
                subQueryPlaceHolderMap.put(subQueryAlias, subQueryString.toString());
            }
            _select = Strings.replace(_select, subQueryPlaceHolderMap, "#{", "}");
        }

        Map<String, String> columnPlaceHolderMap = getColumnMap(defaultEntityClass, mapperProvider.getColumnMapper());
        return Strings.replace(_select, columnPlaceHolderMap);
    }

    /**
     * Keys are simple class names, matching the #{SimpleName} marks from from() and doJoin, and
     * subquery aliases share the same map; table and subquery marks are replaced before column
     * marks.
     */
    protected String getFrom(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        Map<String, String> tableNamePlaceHolderMap = new HashMap<String, String>(entitiesMap.size());
        for (Class<?> enClz : entitiesMap.values()) {
            String entityName = enClz.getSimpleName();
            tableNamePlaceHolderMap.put(entityName, mapperProvider.getTableMapper().entity2TableName(enClz));
        }

        for (String subQueryAlias : fromSubQuerysMap.keySet()) {
            IAdvQuery subQuery = fromSubQuerysMap.get(subQueryAlias);
            StringBuilder subQueryString = new StringBuilder();
            subQueryString.append(subQuery.toAdvQuerySQL(subQuery.getDefaultEntityClass(), mapperProvider));
            tableNamePlaceHolderMap.put(subQueryAlias, subQueryString.toString());
        }

        Map<String, String> columnPlaceHolderMap = getColumnMap(defaultEntityClass, mapperProvider.getColumnMapper());
        return Strings.replace(Strings.replace(from.toString(), tableNamePlaceHolderMap, "#{", "}"), columnPlaceHolderMap);
    }

    protected String getUnion(Class<?> defaultEntityClass, MapperProvider mapperProvider) {
        String _union = union.toString();

        if (unionSubQuerysMap.size() > 0) {
            Map<String, String> subQueryPlaceHolderMap = new HashMap<String, String>(unionSubQuerysMap.size());
            for (String subQueryAlias : unionSubQuerysMap.keySet()) {
                IAdvQuery subQuery = unionSubQuerysMap.get(subQueryAlias);
                StringBuilder subQueryString = new StringBuilder();
                subQueryString.append(subQuery.toAdvQuerySQL(subQuery.getDefaultEntityClass(), mapperProvider));
                // Each union branch carries its own order by, resolved with the outer query's
                // default entity class.
                subQueryString.append(subQuery.toSortSQL(defaultEntityClass, mapperProvider));

                subQueryPlaceHolderMap.put(subQueryAlias, subQueryString.toString());
            }
            _union = Strings.replace(_union, subQueryPlaceHolderMap, "#{", "}");
        }

        return _union;
    }

    /**
     * "u.name" looks up the entity under "u", falling back to the default class, and gives "u."
     * plus its column; "name" uses getFieldPrefix with the default class, e.g. "t." plus its
     * column after from(User.class, "t").
     */
    private String getColumnName(String fieldName, Class<?> defaultEntityClass, ColumnMapper columnMapper) {
        int idx = fieldName.indexOf(".");
        if (idx != -1) {
            String prefix = fieldName.substring(0, idx);
            Class<?> entityClass = entitiesMap.get(prefix);
            if (entityClass == null) {
                entityClass = defaultEntityClass;
            }
            return prefix + "." + columnMapper.field2Column(entityClass, fieldName.substring(idx + 1));
        } else {
            return getFieldPrefix(fieldName) + columnMapper.field2Column(defaultEntityClass, fieldName);
        }
    }

}
