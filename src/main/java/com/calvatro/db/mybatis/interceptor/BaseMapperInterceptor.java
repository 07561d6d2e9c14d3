/*
 * MyBatis executor plugin that rewrites parameter objects and mapped statements just before a
 * query or update runs. For entity list/get queries it can build a replacement ResultMap for a
 * custom result class, for association types, or for type-valued columns, and swap a new
 * MappedStatement into the call. It also pulls nested joins up into each join list. When
 * handleTypeValue is on, it wraps filter right-hand values in TypeValue across joins, subqueries,
 * exists clauses and unions. Updates on an AbstractUpdateParam without filters are rejected unless
 * allowed. Both paths then apply MybatisExtHelper.doParamExt and bracket proceed() with the
 * IExecuteAware hooks.
 */
package com.calvatro.db.mybatis.interceptor;

import com.google.common.collect.Lists;
import com.calvatro.db.annotation.TypeEntity;
import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.AbstractUpdateParam;
import com.calvatro.db.mybatis.AssociationType;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.ExistsQueryParam;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.IExecuteAware;
import com.calvatro.db.mybatis.INamespaceAware;
import com.calvatro.db.mybatis.JoinQueryParam;
import com.calvatro.db.mybatis.MybatisHelper;
import com.calvatro.db.mybatis.SubQueryParam;
import com.calvatro.db.mybatis.UnionQueryParam;
import com.calvatro.db.mybatis.type.TypeValue;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.value.ValueUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.type.TypeHandler;
import org.springframework.dao.InvalidDataAccessResourceUsageException;

/**
 * 基础Mapper方法拦截器<br/>
 * 在此拦截器内会注册Mybatis扩展为真实Mybatis可识别数据<br/>
 * 包括如： {@link EntityQueryParam} 和{@link AbstractUpdateParam}
 */
@Intercepts({
        // Only the four-argument query overload and update are intercepted. doInterceptExecutor
        // tells the two apart by the invoked method's name.
        @Signature(type = Executor.class, method = "query", args = {MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class}),
        @Signature(type = Executor.class, method = "update", args = {MappedStatement.class, Object.class})
})
public class BaseMapperInterceptor implements Interceptor {

    // When non-null, it is pushed into every INamespaceAware parameter and passed to
    // MybatisHelper.field2Column whenever a property name is turned into a column name.
    private String namespace;

    /**
     * 是否允许没有filter的更新操作
     */
    private boolean allowUpdateWithoutFilter;

    /**
     * 是否处理type类型的值转换
     */
    private boolean handleTypeValue;

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setHandleTypeValue(boolean handleTypeValue) {
        this.handleTypeValue = handleTypeValue;
    }

    // Defaults to false, so an AbstractUpdateParam with no filter throws. setProperties never
    // reads this flag, so only this setter changes it.
    public void setAllowUpdateWithoutFilter(boolean allowUpdateWithoutFilter) {
        this.allowUpdateWithoutFilter = allowUpdateWithoutFilter;
    }

    public BaseMapperInterceptor() {
    }

    // The no-arg constructor leaves handleTypeValue false, which skips all TypeValue wrapping and
    // type-column result mappings.
    public BaseMapperInterceptor(boolean handleTypeValue) {
        this.handleTypeValue = handleTypeValue;
    }

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        // Plugin.wrap only proxies targets matching the Executor signatures, so the else branch
        // just passes through anything else.
        if (invocation.getTarget() instanceof Executor) {
            return doInterceptExecutor(invocation);
        } else {
            return invocation.proceed();
        }
    }

    private Object doInterceptExecutor(Invocation invocation) throws Throwable {

        // This is the invocation's own argument array, so writing args[0] (in doQuery) or args[1]
        // (below) changes what proceed() passes on.
        Object[] args = invocation.getArgs();
        MappedStatement ms = (MappedStatement) args[0];
        boolean isQuery = "query".equals(invocation.getMethod().getName());
        boolean isUpdate = "update".equals(invocation.getMethod().getName());

        Object parameter = args[1];
        // A null parameter skips everything, including the namespace, the filter check and the
        // IExecuteAware hooks.
        if (parameter == null)
            return invocation.proceed();

        // The namespace is set before doParamExt and before execution, so both see it on the
        // parameter.
        if (namespace != null && parameter instanceof INamespaceAware){
            ((INamespaceAware) parameter).setNamespace(namespace);
        }

        if (isQuery) {
            // doQuery always returns FALSE on the left, so every query goes on to proceed().
            Pair<Boolean, Object> pair = doQuery(invocation, ms, parameter);
            if (pair.getLeft()) {
                return pair.getRight();
            }

        } else if (isUpdate) {

            //对于所有的filter参数，如果没有filter则抛出异常
            if (!allowUpdateWithoutFilter && parameter instanceof AbstractUpdateParam) {
                // Throws before anything reaches the database. Update parameters of other types
                // are never checked.
                if (!((AbstractUpdateParam) parameter).hasAnyFilter()) {
                    throw new InvalidDataAccessResourceUsageException("Update without filters is not allowed. You can set value of BaseMapperInterceptor.allowUpdateWithoutFilter to true to allow without filters on update");
                }
            }
        }

        //参数扩展，返回非null时替换原参数
        Object replaced = MybatisExtHelper.doParamExt(parameter);
        // The replacement goes into the invocation's args array, which proceed() reads. The
        // IExecuteAware hooks below still run on the original parameter.
        if (replaced != null)
            args[1] = replaced;

        // beforeExecute sits inside the try, so afterExecute runs even when beforeExecute or
        // proceed() throws.
        try {
            if (parameter instanceof IExecuteAware){
                ((IExecuteAware) parameter).beforeExecute();
            }

            return invocation.proceed();
        } finally {
            if (parameter instanceof IExecuteAware){
                ((IExecuteAware) parameter).afterExecute();
            }
        }
    }

    /**
     * 处理query操作
     * @param invocation
     * @param ms
     * @param parameter
     */
    private Pair<Boolean, Object> doQuery(Invocation invocation, MappedStatement ms, Object parameter) {

        Object[] args = invocation.getArgs();
        boolean rebuildResultMap = false;

        // Null lets the ResultMap builder use its default auto-mapping. It becomes true only when
        // association mappings are added, so columns not listed in resultMappings still map.
        Boolean autoMapping = null;
        List<ResultMap> resultMaps = new ArrayList<>();
        // Collects mappings from associations, from join fields and from the main entity's type
        // fields. All of them go into a single rebuilt ResultMap.
        List<ResultMapping> resultMappings = Lists.newArrayList();

        // Default result type, and the fallback entity class when the parameter's own entity class
        // yields no type fields.
        Class<?> entityType = MybatisHelper.getEntityClass(ms, parameter);
        Class<?> resultType = entityType;
        //Select使用自定义返回类
        if (supports(ms) && parameter instanceof EntityQueryParam){
            EntityQueryParam eq = (EntityQueryParam) parameter;
            Class<?> resultClass = eq.getResultClass();
            // A rebuild is only needed when the requested class differs from the statement's
            // current result type. The same class keeps the original statement.
            if (resultClass != null && !MybatisHelper.equalsResultType(ms, resultClass)){
                rebuildResultMap = true;
                resultType = resultClass;
            }

            if (eq.getResultType().getAssociationTypes() != null && !eq.getResultType().getAssociationTypes().isEmpty()) {
                handleAssociationTypes(ms, eq, resultType, resultMappings);
                rebuildResultMap = true;
                autoMapping = true;
            }

            //有联合查询的情况下，join的查询出来的结果要当做父查询的resultMap提供
            handleJoinParamsOfJoinParam(eq);

            //处理tyep类型字段查询条件右边的转换
            if (handleTypeValue){

                //处理所有联合查询品表的传这条件，并且收集联合查询表的查询字段
                if (eq.getJoinParams() != null){
                    // Each join's filters are converted against the join's own entity class, with
                    // no fallback class passed.
                    for (JoinQueryParam param : eq.getJoinParams()) {

                        //filter转换
                        handleFilterTypeValue(param.getJoinParam(), null);
                        //递归处理子查询的filter转换
                        handleAllSubQueryRecursively(param.getJoinParam());

                        // requireExplicitSelectFields is true here, so a join without explicit
                        // select fields adds no mappings and never forces a rebuild.
                        boolean needRebuild = handleResultTypeValue(ms, param.getJoinParam(), resultMappings, true, null);
                        if (needRebuild)
                            rebuildResultMap = true;
                    }
                }

                //处理所有子查询的传条件
                handleAllSubQueryRecursively(eq);
            }

            // The from-subquery gets the same join flattening and filter conversion, but its
            // fields are never added to resultMappings.
            if(eq.getFromSubQuery() != null){
                //有联合查询的情况下，join的查询出来的结果要当做父查询的resultMap提供
                handleJoinParamsOfJoinParam(eq.getFromSubQuery());

                //处理tyep类型字段查询条件右边的转换
                if (handleTypeValue){
                    //处理所有联合查询品表的传这条件，并且收集联合查询表的查询字段
                    if (eq.getFromSubQuery().getJoinParams() != null){
                        for (JoinQueryParam param : eq.getFromSubQuery().getJoinParams()) {

                            //filter转换
                            handleFilterTypeValue(param.getJoinParam(), null);
                            //递归处理子查询的filter转换
                            handleAllSubQueryRecursively(param.getJoinParam());
                        }
                    }

                    //处理所有子查询的传条件
                    handleAllSubQueryRecursively(eq.getFromSubQuery());
                }
            }

        }

        //联合查询的resultType注册
        if (parameter instanceof AbstractQueryFilterParam) {
            AbstractQueryFilterParam<?> q = (AbstractQueryFilterParam<?>) parameter;

            // Count statements are skipped. The main param falls back to entityType when its own
            // entity class adds no mapping.
            if (handleTypeValue && supportsHandleResultType(ms) && handleResultTypeValue(ms, q, resultMappings, false, entityType))
                rebuildResultMap = true;
        }

        //处理type类型的filter右条件的转换
        if (handleTypeValue && parameter instanceof AbstractFilterParam){
            // The top-level filters are converted last, after all joins and subqueries, with
            // entityType as the fallback class.
            handleFilterTypeValue((AbstractFilterParam<?>) parameter, entityType);
        }

        // One ResultMap is built under the statement's id with every collected mapping. Swapping
        // args[0] makes this call run with the new MappedStatement.
        if (rebuildResultMap) {
            ResultMap resultMap = new ResultMap.Builder(ms.getConfiguration(), ms.getId(),
                    resultType, resultMappings, autoMapping).build();
            resultMaps.add(resultMap);
            args[0] = MybatisHelper.newMappedStatement(ms, resultType, resultMaps);
        }

        return Pair.of(Boolean.FALSE, null);
    }

    // For each association, builds a nested ResultMap from its column mapping, registers it, and
    // links it to the association's property on the parent.
    private void handleAssociationTypes(MappedStatement ms, EntityQueryParam eq, Class<?> resultType, List<ResultMapping> resultMappings) {
        for (AssociationType type : eq.getResultType().getAssociationTypes()) {
            // Without a column mapping, fieldAndTypes is null, so the nested map has no explicit
            // mappings and relies on the auto-mapping flag passed below.
            List<Pair<String, Class<?>>> fieldAndTypes = type.getColumnMapping() != null ? getFieldAndTypes(type.getType(), type.getColumnMapping()) : null;
            List<ResultMapping> associateResultMappings = buildResultMappings(ms, eq, fieldAndTypes, type.getColumnMapping());
            String resultMapId = type.generateId(ms.getId(), resultType.getSimpleName());
            ResultMap resultMap = new ResultMap.Builder(ms.getConfiguration(), resultMapId, type.getType(), associateResultMappings, true).build();
            // The id is derived from the statement id and result type name, so repeated queries
            // reuse the first registered map instead of adding it again.
            if (!ms.getConfiguration().hasResultMap(resultMapId)) {
                ms.getConfiguration().addResultMap(resultMap);
            }

            // javaType is the collection type when one is set, so the property gets a collection
            // of nested rows. Otherwise it is the element type, for a single nested object.
            resultMappings.add(new ResultMapping.Builder(ms.getConfiguration(), type.getField()).javaType(ValueUtils.ifNull(type.getCollectionType(), type.getType())).nestedResultMapId(resultMap.getId()).build());
        }
        // The parent's own selected fields are mapped too: MyBatis tells parents apart by these
        // columns, so the rows of one parent fill one object's collections.
        String[] fields = eq.getSelectFields().length > 0 ? eq.getSelectFields() : QueryHelper.getDBFieldNames(eq.getEntityClass(), null);
        // Uses the explicit select fields, or else every DB field of the entity. Only properties
        // of resultType named in that list get a mapping.
        for (PropertyDescriptor pd : ReflectUtils.getPropertyDescriptors4IncludedNames(resultType, fields)) {
            // With select-as-alias the column is the property name itself. Otherwise the column is
            // derived from the query's entity class.
            String column = eq.isSelectAsAlias() ? pd.getName() : MybatisHelper.field2Column(namespace, eq.getEntityClass(), pd.getName());
            resultMappings.add(new ResultMapping.Builder(ms.getConfiguration(), pd.getName(), column, pd.getPropertyType()).build());
        }
    }

    // An explicit column in columnMapping wins over the derived one. For example, mapping name to
    // u_name maps property name to column u_name, while a key with a null value falls back to the
    // alias or field2Column.
    private List<ResultMapping> buildResultMappings(MappedStatement ms, EntityQueryParam eq, List<Pair<String, Class<?>>> fieldAndTypes, Map<String, String> columnMapping) {
        if (fieldAndTypes != null) {
            List<ResultMapping> resultMappings = Lists.newArrayListWithExpectedSize(fieldAndTypes.size());
            for (Pair<String, Class<?>> pair : fieldAndTypes) {
                String column = columnMapping != null ? columnMapping.get(pair.getKey()) : null;
                if (column == null) {
                    column = eq.isSelectAsAlias() ? pair.getLeft() : MybatisHelper.field2Column(namespace, pair.getRight(), pair.getLeft());
                }
                ResultMapping resultMapping = new ResultMapping.Builder(ms.getConfiguration(), pair.getLeft(), column, pair.getRight()).build();
                resultMappings.add(resultMapping);
            }
            return resultMappings;
        }
        // Returned when no column mapping was given, leaving the nested map empty.
        return Collections.emptyList();
    }

    /**
     * 同步处理所有子查询与合并查询的传条件中的type类型转换
     * @param eq
     */
    private void handleAllSubQueryRecursively(EntityQueryParam eq) {

        // Subquery and exists params have their filters converted against their own entity class,
        // then are descended into.
        if (eq.getSubQueryParams() != null) {
            for (SubQueryParam param : eq.getSubQueryParams()) {
                handleFilterTypeValue(param.getJoinParam(), null);
                handleAllSubQueryRecursively(param.getJoinParam());
            }
        }

        if (eq.getExistParams() != null) {
            for (ExistsQueryParam param : eq.getExistParams()) {
                handleFilterTypeValue(param.getJoinParam(), null);
                handleAllSubQueryRecursively(param.getJoinParam());
            }
        }

        // Union items are only descended into, so their own subqueries and exists params get
        // converted by the recursion.
        if (eq.getUnionParam() != null){
            for (UnionQueryParam.UnionQueryParamItem item : eq.getUnionParam().getItems()) {
                handleAllSubQueryRecursively(item.getParam());
            }
        }
    }

    /**
     * 处理joinParam中的joinParam查询对应的字段
     * @param eq
     */
    private void handleJoinParamsOfJoinParam(EntityQueryParam eq) {

        // Collects every join nested below this param's direct joins and appends them to this
        // param's own join list. For example, if A joins B, B joins C and C joins D, then A's list
        // becomes [B, C, D].
        if (eq.getJoinParams() != null){
            List<JoinQueryParam> container = new ArrayList<>();
            for (JoinQueryParam param : eq.getJoinParams()) {
                doHandleJoinParamsOfJoinParam(param.getJoinParam(), container);
            }

            if (!container.isEmpty()){
                // The list is appended after the loop, so it stays unchanged while it is being
                // iterated.
                eq.getJoinParams().addAll(container);
            }
        }

        // A subquery renders its own join list, so its nested joins are pulled up the same way.
        if (eq.getSubQueryParams() != null){
            for (SubQueryParam sub : eq.getSubQueryParams()) {
                // A subquery renders its own join list, so the joins below its direct joins are
                // pulled up into that list, as for this param.
                handleJoinParamsOfJoinParam(sub.getJoinParam());
            }
        }

        if (eq.getExistParams() != null){
            for (ExistsQueryParam exist : eq.getExistParams()) {
                handleJoinParamsOfJoinParam(exist.getJoinParam());
            }
        }

        if (eq.getUnionParam() != null){
            for (UnionQueryParam.UnionQueryParamItem item : eq.getUnionParam().getItems()) {
                handleJoinParamsOfJoinParam(item.getParam());
            }
        }
    }

    // Depth-first: each join is added before the joins nested under it, keeping the
    // parent-before-child order in the container.
    private void doHandleJoinParamsOfJoinParam(EntityQueryParam joinParam, List<JoinQueryParam> container) {

        if (joinParam.getJoinParams() != null){
            for (JoinQueryParam param : joinParam.getJoinParams()) {
                container.add(param);
                doHandleJoinParamsOfJoinParam(param.getJoinParam(), container);
            }
        }
    }

    /**
     * 处理结果集中含有type类型字段在转换后的值中
     * @param ms
     * @param q
     * @see #handleTypeValue
     * @return
     */
    private boolean handleResultTypeValue(MappedStatement ms, AbstractQueryFilterParam<?> q, List<ResultMapping> resultMappings, boolean requireExplicitSelectFields, Class<?> candidateEntityClass){
        // The parameter's own entity class is tried first. The candidate class is tried only when
        // the first attempt added no mapping.
        boolean result =  doHandleResultTypeValue(ms, q, resultMappings, requireExplicitSelectFields, q.getEntityClass());
        if (!result && candidateEntityClass != null){
            result =  doHandleResultTypeValue(ms, q, resultMappings, requireExplicitSelectFields, candidateEntityClass);
        }
        return result;
    }

    private boolean doHandleResultTypeValue(MappedStatement ms, AbstractQueryFilterParam<?> q, List<ResultMapping> resultMappings, boolean requireExplicitSelectFields, Class<?> entityClass) {

        boolean rebuildResultMap = false;
        if (entityClass != null){
            //没有指定select，则默认查询所有字段的时候就需要将事项%TYPE%转换
            String[] selectFields = q.getSelectFields();
            // With no select fields, join params (requireExplicitSelectFields) contribute nothing.
            // Otherwise every DB field of the entity is considered.
            if ((selectFields == null || selectFields.length < 1)){
                if (requireExplicitSelectFields){
                    return false;
                }

                selectFields = QueryHelper.getDBFieldNames(entityClass, null);
            }

            //对于查询结果类型为type类型的字段，需要重新注册其resultMap
            if (entityClass.getAnnotation(TypeEntity.class) != null){
                // Only fields with a type name get a mapping. The type name is resolved as an
                // alias and its registered TypeHandler reads the column.
                for (String field : selectFields) {

                    String type = MybatisHelper.getFieldType(entityClass, field);
                    if (type != null) {
                        Class<Object> aliasType = ms.getConfiguration().getTypeAliasRegistry().resolveAlias(type);
                        TypeHandler<Object> handler = ms.getConfiguration().getTypeHandlerRegistry().getTypeHandler(aliasType);

                        //如果之前没有查询字段，则需要将ms的resultMap指向这个地方
                        ResultMapping resultMapping = new ResultMapping.Builder(ms.getConfiguration(), field, q.isSelectAsAlias() ? field : MybatisHelper.field2Column(namespace, field, p -> entityClass), handler).build();
                        // The column is the field name under select-as-alias. Otherwise
                        // field2Column resolves it against this entity class.
                        resultMappings.add(resultMapping);

                        rebuildResultMap = true;
                    }
                }
            }

        }
        return rebuildResultMap;
    }

    /**
     * 处理过滤条件值含有type类型外键，将其字面值转换为Type类型的Value
     * @param param
     * @see #handleTypeValue
     */
    private void handleFilterTypeValue(AbstractFilterParam<?> param, Class<?> candidateEntityClass){
        // Same fallback as for results: the candidate class is tried only when the param's own
        // class converted nothing.
        boolean result = doHandleFilterTypeValue(param, param.getEntityClass());
        if (!result && candidateEntityClass != null){
            doHandleFilterTypeValue(param, candidateEntityClass);
        }
    }

    private boolean doHandleFilterTypeValue(AbstractFilterParam<?> param, Class<?> entityClass){

        boolean handled = false;
        // A param with no filters returns false, so the fallback class is tried too and also finds
        // nothing.
        if (entityClass != null && param.hasAnyFilter()){
            if (entityClass.getAnnotation(TypeEntity.class) != null){
               // Walks every DB field of the entity. Every filter on a field that has a type name
               // is converted.
               for (String field : QueryHelper.getDBFieldNames(entityClass, null)) {
                    if (param.hasFilter(field)) {
                        String type = MybatisHelper.getFieldType(entityClass, field);
                        if (type != null) {
                            List<Filter> filters = param.getFiltersByField(field);
                            for (Filter filter : filters) {
                                handleTypeValueForFilterRight(filter, type);
                            }

                            handled = true;
                        }
                    }
                }
            }
        }

        return handled;
    }

    private void handleTypeValueForFilterRight(Filter filter, String type) {
        // For example, a right side of List [1, 2] becomes Object[] {TypeValue(1, type, Integer),
        // TypeValue(2, type, Integer)}.
        Object value = filter.getRight();

        //null
        if (value == null)
            return;

        // A Collection is replaced by an Object[] so its elements can be replaced in place below.
        if (value instanceof Collection){
            value = ((Collection<?>) value).toArray();
            filter.setRight(value);
        }

        //数组
        if (value.getClass().isArray()){
            for (int i = 0; i < Array.getLength(value); i++) {
                Object obj = Array.get(value, i);
                Object newValue = tryWrapperToTypeValue(obj, type);

                //只有不是同一个引用说明转换了
                if (newValue != obj)
                    Array.set(value, i, newValue);
            }
            // The return stops an array from also being wrapped as a single value.
            return;
        }

        //单个值
        Object newValue = tryWrapperToTypeValue(value, type);
        // filter.getRight() still holds the original value here, so a reference check shows
        // whether wrapping happened.
        if (newValue != filter.getRight()){
            filter.setRight(newValue);
        }
    }

    private Object tryWrapperToTypeValue(Object value, String type) {

        // An existing TypeValue is returned as is, so values converted on an earlier pass are not
        // wrapped twice.
        if (value == null || value instanceof TypeValue)
            return value;

        return new TypeValue(value, type, value.getClass());
    }


    // Keeps only properties of type named as keys in columnMapping. Keys that match no property
    // get no mapping.
    private List<Pair<String, Class<?>>> getFieldAndTypes(Class<?> type, Map<String, String> columnMapping) {
        PropertyDescriptor[] propertyDescriptors = ReflectUtils.getPropertyDescriptors4IncludedNames(type, columnMapping.keySet().toArray(new String[0]));
        List<Pair<String, Class<?>>> result = Lists.newArrayListWithExpectedSize(propertyDescriptors.length);
        for (PropertyDescriptor pd : propertyDescriptors) {
            result.add(Pair.of(pd.getName(), pd.getPropertyType()));
        }
        return result;
    }

    /**
     * 是否支持拦截的MS
     *
     * @param ms
     * @return
     */
    protected boolean supports(MappedStatement ms){
        // Suffix match on the statement id, so these names match in any mapper namespace.
        return ms.getId().endsWith("listForEntity") || ms.getId().endsWith("getForEntity");
    }

    /**
     * 是否支持自定义resultType
     * @param ms
     * @return
     */
    protected boolean supportsHandleResultType(MappedStatement ms){
        // Statements ending in count return a number, not entity rows, so they get no type-column
        // mappings.
        return !ms.getId().endsWith("count");
    }

    @Override
    public Object plugin(Object target) {
        return Plugin.wrap(target, this);
    }

    @Override
    public void setProperties(Properties properties) {
        // An absent namespace property sets namespace to null. handleTypeValue defaults to false,
        // and allowUpdateWithoutFilter is not read here.
        this.namespace = properties.getProperty("namespace");
        String handleTypeValueStr = properties.getProperty("handleTypeValue", "false");
        this.handleTypeValue = Boolean.parseBoolean(handleTypeValueStr);
    }
}
