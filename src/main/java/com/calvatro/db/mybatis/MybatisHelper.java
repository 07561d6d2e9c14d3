package com.calvatro.db.mybatis;

import com.calvatro.db.Strings;
import com.calvatro.db.annotation.Type;
import com.calvatro.db.dao.MapperProvider;
import com.calvatro.util.reflect.ReflectUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.reflection.SystemMetaObject;
import org.springframework.beans.BeanUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.util.StringUtils;

/**
 * Names, values and mapped statements for the generic mappers. Table and column names come from
 * the MapperProvider registered under the namespace.
 */
public class MybatisHelper {

    public static String getTable(String namespace, Class<?> entityClass) {
        return MapperProvider.getTableMapper(namespace).entity2TableName(entityClass);
    }

    public static String field2Column(String namespace, Class<?> entityClass, String field) {
        return field2Column(namespace, entityClass, field, null);
    }

    public static String field2Column(String namespace, Class<?> entityClass, String field, String prefix) {
        return field2Column(namespace, field, prefix, p -> entityClass);
    }

    public static String field2Column(String namespace, String field, Function<String, Class<?>> entityClassByPrefix) {
        return field2Column(namespace, field, null, entityClassByPrefix);
    }

    /**
     * The column of the field behind the prefix, which gets a dot when it has none: "name" with
     * prefix "t" gives "t.name". A field such as "a.name" keeps its own prefix "a". The entity
     * class is asked of entityClassByPrefix with the prefix without its dot (null for none).
     */
    public static String field2Column(String namespace, String field, String prefix, Function<String, Class<?>> entityClassByPrefix) {
        int idx = field.indexOf('.');
        if (idx != -1) {
            prefix = field.substring(0, idx);
            field = field.substring(idx + 1);
        }
        if (prefix != null && prefix.endsWith(".")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        if (!StringUtils.hasText(prefix)) {
            prefix = null;
        }
        String column = MapperProvider.getColumnMapper(namespace).field2Column(entityClassByPrefix.apply(prefix), field);
        return prefix != null ? prefix + "." + column : column;
    }

    public static String[] fields2Columns(String namespace, Class<?> entityClass, String[] fields) {
        return fields2Columns(namespace, entityClass, fields, null);
    }

    public static String[] fields2Columns(String namespace, Class<?> entityClass, String[] fields, String prefix) {
        String[] columns = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            columns[i] = field2Column(namespace, entityClass, fields[i], prefix);
        }
        return columns;
    }

    /**
     * Custom SQL with each ${field} placeholder turned into its column, as field2Column does.
     */
    public static String getCustomSql(String namespace, String sql, String prefix, Function<String, Class<?>> entityClassByPrefix) {
        Map<String, String> columns = new HashMap<>();
        for (String field : Strings.getPlaceHolders(sql)) {
            columns.put(field, field2Column(namespace, field, prefix, entityClassByPrefix));
        }
        return Strings.replace(sql, columns);
    }

    /**
     * The value of a bean property, or of a key when the entity is a Map. A property the bean lacks
     * gives null.
     */
    @SuppressWarnings("unchecked")
    public static Object getFieldValue(Object entity, String field) {
        if (entity instanceof Map) {
            return ((Map<String, Object>) entity).get(field);
        }
        PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(entity.getClass(), field);
        if (pd == null || pd.getReadMethod() == null) {
            return null;
        }
        return ReflectionUtils.invokeMethod(pd.getReadMethod(), entity);
    }

    /**
     * The value of @Type on the field, else on its getter, else null.
     */
    public static String getFieldType(Class<?> entityClass, String field) {
        Field f = ReflectionUtils.findField(entityClass, field);
        Type type = f != null ? f.getAnnotation(Type.class) : null;
        if (type == null) {
            PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(entityClass, field);
            if (pd != null && pd.getReadMethod() != null) {
                type = pd.getReadMethod().getAnnotation(Type.class);
            }
        }
        return type != null ? type.value() : null;
    }

    /**
     * The entity type argument of the mapper interface that the class extends or implements.
     */
    public static Class<?> getMapperEntityClass(Class<?> mapperClass) {
        return ReflectUtils.getInterfaceGenericType(mapperClass, IBaseMapper.class, 0);
    }

    /**
     * The entity class of the parameter, else that of the statement's mapper, else null.
     */
    public static Class<?> getEntityClass(MappedStatement ms, Object param) {
        if (param instanceof IEntityParam && ((IEntityParam) param).getEntityClass() != null) {
            return ((IEntityParam) param).getEntityClass();
        }
        try {
            String mapperName = ms.getId().substring(0, ms.getId().lastIndexOf('.'));
            return getMapperEntityClass(Class.forName(mapperName));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static boolean equalsResultType(MappedStatement ms, Class<?> resultType) {
        List<ResultMap> resultMaps = ms.getResultMaps();
        return resultMaps != null && !resultMaps.isEmpty() && resultMaps.get(0).getType() == resultType;
    }

    /**
     * Puts a result map of the type in place of the statement's own.
     */
    public static void setResultType(MappedStatement ms, Class<?> resultType) {
        ResultMap resultMap = new ResultMap.Builder(ms.getConfiguration(), ms.getId() + "-Inline", resultType,
                new ArrayList<>()).build();
        SystemMetaObject.forObject(ms).setValue("resultMaps", Collections.unmodifiableList(Collections.singletonList(resultMap)));
    }

    /**
     * A copy of the statement with the result maps, whose first is of the result type, in place of
     * its own.
     */
    public static MappedStatement newMappedStatement(MappedStatement ms, Class<?> resultType, List<ResultMap> resultMaps) {
        MappedStatement.Builder builder = new MappedStatement.Builder(ms.getConfiguration(), ms.getId(), ms.getSqlSource(), ms.getSqlCommandType())
                .resource(ms.getResource())
                .fetchSize(ms.getFetchSize())
                .timeout(ms.getTimeout())
                .statementType(ms.getStatementType())
                .resultSetType(ms.getResultSetType())
                .parameterMap(ms.getParameterMap())
                .resultMaps(resultMaps)
                .cache(ms.getCache())
                .flushCacheRequired(ms.isFlushCacheRequired())
                .useCache(ms.isUseCache())
                .resultOrdered(ms.isResultOrdered())
                .keyGenerator(ms.getKeyGenerator())
                .databaseId(ms.getDatabaseId())
                .lang(ms.getLang());
        if (ms.getKeyProperties() != null) {
            builder.keyProperty(String.join(",", ms.getKeyProperties()));
        }
        if (ms.getKeyColumns() != null) {
            builder.keyColumn(String.join(",", ms.getKeyColumns()));
        }
        return builder.build();
    }
}
