/*
 * Builds the parameter tree for an entity query: a result type, an optional FROM subquery, lists
 * of subquery, exists and join params, and one union. Each nested param is created with this
 * param's namespace and appended by a do* method, which the public overloads all call. When an
 * overload takes no main param, this param is the main one. getEntityClassByPrefix resolves an
 * alias against the nested params, and beforeExecute on this param passes on to every nested
 * param.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.type.ResultType;

import java.util.List;

/**
 * 对象的SQL查询参数
 */
public class EntityQueryParam extends AbstractQueryFilterParam<EntityQueryParam> {

    /**
     * Replaced, not changed, by withResultClass and withResultType; the subquery constructor
     * shares the subquery's instance.
     */
    private ResultType resultType;

    /**
     * Set only by the subquery constructor or by fromFilterParam.
     */
    private EntityQueryParam fromSubQuery;

    /**
     * The nested lists and unionParam stay null until the first call that adds to them, so their
     * getters can return null.
     */
    private List<ExistsQueryParam> existParams;
    private List<SubQueryParam> subQueryParams;
    private List<JoinQueryParam> joinParams;
    private UnionQueryParam unionParam;

    public EntityQueryParam(Class<?> entityClass) {
        this(entityClass, null);
    }

    public EntityQueryParam(Class<?> entityClass, String alias) {
        // The result type defaults to the entity class, and the alias becomes the prefix that
        // getEntityClassByPrefix matches.
        this.resultType = new ResultType(entityClass);
        super.withPrefix(alias);
        super.setEntityClass(entityClass);
    }

    public EntityQueryParam(EntityQueryParam fromSubQuery, String alias) {
        this.fromSubQuery = fromSubQuery;
        // The same ResultType object is shared, so changes made through either param's
        // getResultType are seen by both; no entity class is set here.
        this.resultType = fromSubQuery.resultType;
        withPrefix(alias);
    }

    /**
     * Returns this for chaining, unlike withResultType, which returns the new ResultType for
     * further setup.
     */
    public EntityQueryParam withResultClass(Class<?> resultClass) {
        resultType = new ResultType(resultClass);
        return this;
    }

    public Class<?> getResultClass() {
        return resultType.getType();
    }

    public ResultType withResultType(Class<?> resultClass) {
        resultType = new ResultType(resultClass);
        return resultType;
    }

    public ResultType getResultType() {
        return resultType;
    }

    @Override
    public EntityQueryParam getFromSubQuery() {
        return fromSubQuery;
    }

    @Override
    public final List<ExistsQueryParam> getExistParams() {
        return existParams;
    }

    @Override
    public final List<JoinQueryParam> getJoinParams() {
        return joinParams;
    }

    @Override
    public final UnionQueryParam getUnionParam() {
        return unionParam;
    }

    @Override
    public final List<SubQueryParam> getSubQueryParams() {
        return subQueryParams;
    }

    /**
     * With no filter fields given, withFilter is not called on the subquery.
     */
    public SubQueryParam in(EntityQueryParam param) {
        return doSubQuery("in", this, param, null, null);
    }

    public SubQueryParam in(EntityQueryParam param, String mainFilterField, String joinSelectField) {
        return doSubQuery("in", this, param, mainFilterField, joinSelectField);
    }

    public SubQueryParam in(EntityQueryParam main, EntityQueryParam param) {
        return doSubQuery("in", main, param, null, null);
    }

    public SubQueryParam in(EntityQueryParam main, EntityQueryParam param, String mainFilterField, String joinSelectField) {
        return doSubQuery("in", main, param, mainFilterField, joinSelectField);
    }

    public SubQueryParam notIn(EntityQueryParam param) {
        return doSubQuery("not in", this, param, null, null);
    }

    public SubQueryParam notIn(EntityQueryParam param, String mainFilterField, String joinSelectField) {
        return doSubQuery("not in", this, param, mainFilterField, joinSelectField);
    }

    public SubQueryParam notIn(EntityQueryParam main, EntityQueryParam param) {
        return doSubQuery("not in", main, param, null, null);
    }

    public SubQueryParam notIn(EntityQueryParam main, EntityQueryParam param, String mainFilterField, String joinSelectField) {
        return doSubQuery("not in", main, param, mainFilterField, joinSelectField);
    }

    /**
     * The operator text is passed through unchecked, exactly as in and notIn pass "in" and "not
     * in".
     */
    public SubQueryParam subQuery(String operator, EntityQueryParam param) {
        return doSubQuery(operator, this, param, null, null);
    }

    public SubQueryParam subQuery(String operator, EntityQueryParam param, String mainFilterField, String joinSelectField) {
        return doSubQuery(operator, this, param, mainFilterField, joinSelectField);
    }

    public SubQueryParam subQuery(String operator, EntityQueryParam main, EntityQueryParam param) {
        return doSubQuery(operator, main, param, null, null);
    }

    public SubQueryParam subQuery(String operator, EntityQueryParam main, EntityQueryParam param, String mainFilterField, String joinSelectField) {
        return doSubQuery(operator, main, param, mainFilterField, joinSelectField);
    }

    /**
     * Every call appends a new entry, so the same param added twice appears twice. joinSelectField
     * is used only when mainFilterField is non-null, and a null joinSelectField is then passed on
     * as null.
     */
    protected SubQueryParam doSubQuery(String operator, EntityQueryParam main, EntityQueryParam param, String mainFilterField, String joinSelectField) {
        if (subQueryParams == null) {
            subQueryParams = Lists.newArrayList();
        }
        // The namespace is always this param's, even when main is another param.
        SubQueryParam subQuery = new SubQueryParam(namespace, operator, main, param);
        if (mainFilterField != null) {
            subQuery.withFilter(mainFilterField, joinSelectField);
        }
        subQueryParams.add(subQuery);
        return subQuery;
    }

    public ExistsQueryParam exists(EntityQueryParam param) {
        return doExists("exists", this, param);
    }

    public ExistsQueryParam notExists(EntityQueryParam param) {
        return doExists("not exists", this, param);
    }

    public ExistsQueryParam exists(EntityQueryParam main, EntityQueryParam param) {
        return doExists("exists", main, param);
    }

    public ExistsQueryParam notExists(EntityQueryParam main, EntityQueryParam param) {
        return doExists("not exists", main, param);
    }


    /**
     * Works like doSubQuery: the list is created on first use and each call appends, with the
     * keyword passed as given.
     */
    protected ExistsQueryParam doExists(String exists, EntityQueryParam main, EntityQueryParam param) {
        if (existParams == null) {
            existParams = Lists.newArrayList();
        }
        ExistsQueryParam subQuery = new ExistsQueryParam(namespace, exists, main, param);
        existParams.add(subQuery);
        return subQuery;
    }

    /**
     * All sixteen join variants call doJoin, passing the keyword as SQL text; the flag is false
     * for plain joins and true for the SubQuery variants.
     */
    public JoinQueryParam join(EntityQueryParam join) {
        return doJoin("join", this, join, false);
    }

    public JoinQueryParam leftJoin(EntityQueryParam join) {
        return doJoin("left join", this, join, false);
    }

    public JoinQueryParam rightJoin(EntityQueryParam join) {
        return doJoin("right join", this, join, false);
    }

    public JoinQueryParam fullJoin(EntityQueryParam join) {
        return doJoin("full join", this, join, false);
    }

    public JoinQueryParam join(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("join", main, join, false);
    }

    public JoinQueryParam leftJoin(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("left join", main, join, false);
    }

    public JoinQueryParam rightJoin(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("right join", main, join, false);
    }

    public JoinQueryParam fullJoin(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("full join", main, join, false);
    }

    public JoinQueryParam joinSubQuery(EntityQueryParam join) {
        return doJoin("join", this, join, true);
    }

    public JoinQueryParam leftJoinSubQuery(EntityQueryParam join) {
        return doJoin("left join", this, join, true);
    }

    public JoinQueryParam rightJoinSubQuery(EntityQueryParam join) {
        return doJoin("right join", this, join, true);
    }

    public JoinQueryParam fullJoinSubQuery(EntityQueryParam join) {
        return doJoin("full join", this, join, true);
    }

    public JoinQueryParam joinSubQuery(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("join", main, join, true);
    }

    public JoinQueryParam leftJoinSubQuery(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("left join", main, join, true);
    }

    public JoinQueryParam rightJoinSubQuery(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("right join", main, join, true);
    }

    public JoinQueryParam fullJoinSubQuery(EntityQueryParam main, EntityQueryParam join) {
        return doJoin("full join", main, join, true);
    }

    protected JoinQueryParam doJoin(String join, EntityQueryParam mainParam, EntityQueryParam joinParam, boolean subQuery) {
        if (joinParams == null) {
            joinParams = Lists.newArrayList();
        }
        // The joined param is changed in place to skip its default selects, and this holds
        // wherever else that param is used.
        joinParam.withIgnoreDefaultSelects(true);
        JoinQueryParam joinQuery = new JoinQueryParam(namespace, join, mainParam, joinParam, subQuery);
        joinParams.add(joinQuery);
        return joinQuery;
    }

    public UnionQueryParam union(EntityQueryParam unionParam) {
        return doUnion("union", unionParam);
    }

    public UnionQueryParam unionAll(EntityQueryParam unionParam) {
        return doUnion("union all", unionParam);
    }

    /**
     * Each param holds only one UnionQueryParam: the first call creates it, and later union and
     * unionAll calls add items to it and return the same object.
     */
    protected UnionQueryParam doUnion(String union, EntityQueryParam param) {
        if (this.unionParam == null) {
            unionParam = new UnionQueryParam(namespace);
        }
        unionParam.add(union, param);
        return unionParam;
    }

    public EntityQueryParam excludeParentFields() {
        // Passes only the direct superclass of the entity class, not further ancestors.
        return excludeClassFields(super.getEntityClass().getSuperclass());
    }

    public EntityQueryParam excludeParentFieldsWithExcept(String... exceptFields) {
        return excludeClassFieldsWithExcept(super.getEntityClass().getSuperclass(), exceptFields);
    }

    /**
     * The nested parts and result type are taken from the param when it is an EntityQueryParam.
     * The lists are assigned by reference, not copied.
     */
    @Override
    public EntityQueryParam fromFilterParam(AbstractFilterParam<?> param) {
        // When param is not an EntityQueryParam, the fields are read back from the object the
        // superclass returned.
        EntityQueryParam eq = super.fromFilterParam(param);
        EntityQueryParam source = param instanceof EntityQueryParam ? (EntityQueryParam) param : eq;
        this.fromSubQuery = source.fromSubQuery;
        this.existParams = source.existParams;
        // Because the lists are shared, a join or subquery added later to either param shows in
        // both.
        this.joinParams = source.joinParams;
        this.subQueryParams = source.subQueryParams;
        this.unionParam = source.unionParam;
        this.resultType = source.resultType;
        return eq;
    }

    @Override
    protected Class<?> getEntityClassByPrefix(String prefix) {
        // A null prefix skips the nested params and goes straight to the superclass.
        if (prefix == null) {
            return super.getEntityClassByPrefix(null);
        }
        // Joins are searched first, then exists, then subqueries, and the first match wins, so an
        // alias used twice resolves to the earliest. Only the joined side of each entry is
        // compared, not main params, the FROM subquery or union items.
        if (joinParams != null) {
            for (JoinQueryParam q : joinParams) {
                if (prefix.equals(q.getJoinParam().getPrefix())) {
                    return q.getJoinParam().getEntityClass();
                }
            }
        }
        if (existParams != null) {
            for (ExistsQueryParam q : existParams) {
                if (prefix.equals(q.getJoinParam().getPrefix())) {
                    return q.getJoinParam().getEntityClass();
                }
            }
        }
        if (subQueryParams != null) {
            for (SubQueryParam q : subQueryParams) {
                if (prefix.equals(q.getJoinParam().getPrefix())) {
                    return q.getJoinParam().getEntityClass();
                }
            }
        }
        return super.getEntityClassByPrefix(prefix);
    }

    @Override
    public void beforeExecute() {
        // The superclass step runs first, then the FROM subquery, joins, exists, subqueries and
        // union items, in that order.
        super.beforeExecute();
        if (fromSubQuery != null) {
            fromSubQuery.beforeExecute();
        }
        if (joinParams != null) {
            for (JoinQueryParam q : joinParams) {
                // Skipping this param avoids endless recursion when it is the main one; a main
                // param shared by several entries is prepared once for each entry.
                if (q.getMainParam() != this) {
                    q.getMainParam().beforeExecute();
                }
                q.getJoinParam().beforeExecute();
            }
        }
        if (existParams != null) {
            for (ExistsQueryParam q : existParams) {
                if (q.getMainParam() != this) {
                    q.getMainParam().beforeExecute();
                }
                q.getJoinParam().beforeExecute();
            }
        }
        if (subQueryParams != null) {
            for (SubQueryParam q : subQueryParams) {
                if (q.getMainParam() != this) {
                    q.getMainParam().beforeExecute();
                }
                q.getJoinParam().beforeExecute();
            }
        }

        if (unionParam != null) {
            List<UnionQueryParam.UnionQueryParamItem> items = unionParam.getItems();
            if (items != null) {
                for (UnionQueryParam.UnionQueryParamItem item : items) {
                    // Union items that are this param are skipped for the same reason.
                    if (item.getParam() != this) {
                        item.getParam().beforeExecute();
                    }
                }
            }
        }
    }

}
