package com.calvatro.db.query;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.db.annotation.Transient;

import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.util.ClassUtils;

public class QueryHelper {

    /**
     * Full-string match that succeeds when at least one '%' or '/' is present; convert uses it to
     * skip per-character escaping.
     */
    public static final String HAS_SPECIAL_EL = "^.*[%\\/]+.*$";

    public static final char[] LIKE_FILTER_CHAR = {'%', '/'};

    // 合法的SQL字段名
    public static final Pattern FIELD_REX = Pattern.compile("[a-zA-Z_.0-9]+");

    /**
     * Holds each class's (name, type) pairs once they are computed. Prefix and exclusions are
     * applied per call, so the cached array does not depend on them.
     */
    private static final ConcurrentMap<Class<?>, Pair<String, Class<?>>[]> dbFieldCache = new ConcurrentHashMap<>(64);

    /**
     * 验证单个特殊字符
     */
    public static boolean hasSpecialChar(String param) {
        return param.matches(HAS_SPECIAL_EL);
    }

    /**
     * 双向模糊匹配
     */
    public static String likeLR(String param) {
        return "%" + convert(param) + "%";
    }

    /**
     * 左模糊匹配
     */
    public static String likeL(String param) {
        return "%" + convert(param);
    }

    /**
     * 右模糊匹配
     */
    public static String likeR(String param) {
        return convert(param) + "%";
    }

    public static void checkField(String field) {
        if (!FIELD_REX.matcher(field).matches()) {
            throw new IllegalArgumentException("Illegal field: " + field);
        }
    }

    // 用 '/' 转义LIKE中的特殊字符
    public static String convert(String param) {
        StringBuilder result = new StringBuilder("");
        // Null or whitespace-only input yields an empty string, so likeLR(null) returns "%%". The
        // '/' prefixes only act as escapes where the LIKE clause names '/' as its escape
        // character.
        if (param != null && param.trim().length() > 0) {
            if (!hasSpecialChar(param)) {
                result.append(param);
            } else {
                char[] chars = param.toCharArray();
                for (char c : chars) {
                    boolean sc = false;
                    for (char f : LIKE_FILTER_CHAR) {
                        if (c == f) {
                            sc = true;
                            break;
                        }
                    }
                    if (sc) {
                        // Each special character gets a '/' in front. For example, "50%/off"
                        // becomes "50/%//off".
                        result.append("/" + c);
                    } else {
                        result.append(c);
                    }
                }
            }
        }
        return result.toString();
    }

    public static List<Pair<String, Class<?>>> getDBFieldNameAndTypes(Class<?> entityClass, String prefix, String... excludeFields) {
        List<Pair<String, Class<?>>> resultFields = Lists.newArrayList();
        doGetDBFieldNames(entityClass, prefix, pair -> resultFields.add(pair), excludeFields);
        return resultFields;
    }

    public static String[] getDBFieldNames(Class<?> entityClass, String prefix, String... excludeFields) {
        List<String> resultFields = Lists.newArrayList();
        doGetDBFieldNames(entityClass, prefix, pair -> resultFields.add(pair.getLeft()), excludeFields);
        return resultFields.toArray(new String[] {});
    }

    // onField(String, Type)
    private static void doGetDBFieldNames(Class<?> entityClass, String prefix, Consumer<Pair<String, Class<?>>> onField, String... excludeFields) {
        // A null varargs array means nothing is excluded.
        List<String> excludeProps = Collections.EMPTY_LIST;
        if (excludeFields != null) {
            excludeProps = Arrays.asList(excludeFields);
        }
        // This is a get followed by putIfAbsent. Concurrent first calls may each build the array,
        // and the first one stored wins, but each call iterates its own result, which has the same
        // content.
        Pair<String, Class<?> >[] result = dbFieldCache.get(entityClass);
        if (result == null) {
            PropertyDescriptor[] propertyDescriptors = ReflectUtils.getPropertyDescriptors(entityClass);
            List<Pair<String, Class<?> > > fields = new ArrayList<>();
            for (PropertyDescriptor pd : propertyDescriptors) {
                Method getter = pd.getReadMethod();
                // Only properties with both a getter and a setter are considered.
                if (pd.getWriteMethod() != null && getter != null) {
                    // Resolved by name for each property; it is null when javax.persistence is not
                    // on the classpath, and then only the project's own Transient and the
                    // transient modifier count.
                    Class<? extends Annotation> jsr220TransientClass = getJsr220TransientClass();
					try {
                        // A null field skips the property. So does a field marked transient in any
                        // of the three ways. A NoSuchFieldException instead lets the property go
                        // on to the getter checks.
                        Field f = ReflectUtils.getDeclaredField(entityClass, pd.getName(), true);
						if (f == null || f.getAnnotation(Transient.class) != null || Modifier.isTransient(f.getModifiers())
                                || jsr220TransientClass != null && f.getAnnotation(jsr220TransientClass) != null) {
							continue;
						}
					} catch (NoSuchFieldException e) {
						// ignore
					}

                    if (getter.getAnnotation(Transient.class) == null && (jsr220TransientClass == null || getter.getAnnotation(jsr220TransientClass) == null)
                            && isDBField(pd.getPropertyType())) {

                        String property = pd.getName();
                        // Only the first character is lowercased, so a property named "URL"
                        // becomes "uRL".
                        String field = Character.isUpperCase(property.charAt(0)) ? new StringBuffer(property.length()).append(Character.toLowerCase(property.charAt(0))).append(property.substring(1)).toString() : property;
						fields.add(Pair.of(field, pd.getPropertyType()));
					}
                }
            }
            result = fields.toArray(new Pair[]{});
        }
        dbFieldCache.putIfAbsent(entityClass, result);

        // The prefix is prepended verbatim, so "t." and "userId" give "t.userId". Exclusions are
        // matched against the unprefixed names.
        String p = prefix != null ? prefix : "";
        for (Pair<String, Class<?>> pair : result) {
            if (!excludeProps.contains(pair.getLeft())) {
                onField.accept(Pair.of(p + pair.getLeft(), pair.getRight()));
            }
		}
	}

    private static Class<? extends Annotation> getJsr220TransientClass() {
        try {
            return (Class<? extends Annotation>) Class.forName("javax.persistence.Transient");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static boolean isDBField(Class<?> clazz) {
        // Only simple values qualify: primitives and their wrappers, String, Number, Date and
        // Calendar. Nested objects and collections are left out.
        return ClassUtils.isPrimitiveOrWrapper(clazz) || String.class.isAssignableFrom(clazz) || Number.class.isAssignableFrom(clazz) || Date.class.isAssignableFrom(clazz) || Calendar.class.isAssignableFrom(clazz);
    }

    public static boolean hasFunction(String column) {
        // Only checks that both parentheses appear somewhere, not their order.
        return column.contains("(") && column.contains(")");
    }

    public static boolean hasPrefix(String column) {
        return column.indexOf(".") != -1;
    }

    public static NamedParamResult parseNamedParams(String sql, String[] paramNames, Object[] values) {
        // values is indexed by the position of each name in paramNames, so it must be at least as
        // long; with no names, sql and values come back unchanged.
        if (paramNames.length < 1) {
            return new NamedParamResult(sql, values);
        }
        Map<String, Object> map = new HashMap<>(paramNames.length);
        for (int i = 0; i < paramNames.length; i++) {
            map.put(paramNames[i], values[i]);
        }
        List<Object> valueList = new LinkedList<>();
        // 此处sort要用treemap
		Map<Integer, String> sortMap = new TreeMap<>();
        // Keys are positions in sql, so the TreeMap yields values in placeholder order. A name
        // used twice contributes its value twice; it matches only where no name character follows.
        for (String paramName : paramNames) {
            // The lookahead stops ":id" from matching inside ":idList". For example, "a=:id and
            // b=:idList and c=:id" with names [id, idList] yields the values id, idList, id.
            Matcher matcher = Pattern.compile(":" + Pattern.quote(paramName) + "(?!\\w)").matcher(sql);
            while (matcher.find()) {
                sortMap.put(matcher.start(), paramName);
            }
        }
        for (Integer key : sortMap.keySet()) {
            valueList.add(map.get(sortMap.get(key)));
        }
        // When no placeholder is found, the original sql and values are returned as given.
        if (valueList.size() < 1) {
            return new NamedParamResult(sql, values);
        }
        // Every ":word" token becomes "?", and the value array is in the same left-to-right order.
        return new NamedParamResult(sql.replaceAll("\\:\\w+", "?"), valueList.toArray());
    }

    public static <K, V> Map<K, V> listMap2Map(List<Map<String, Object>> list, String keyColumn, String valColumn) {
        Map<K, V> rslt = Maps.newHashMapWithExpectedSize(list.size());
        for (Map<String, Object> row : list) {
            // A repeated key keeps the last row's value; the casts are unchecked, so a wrong K or
            // V surfaces only at the caller.
            rslt.put((K) row.get(keyColumn), (V) row.get(valColumn));
        }
        return rslt;
    }

    public static <K> Map<K, Object[]> listMap2Map(List<Map<String, Object>> list, String keyColumn, String...valColumn) {
        Map<K, Object[]> rslt = Maps.newHashMapWithExpectedSize(list.size());
        for (Map<String, Object> row : list) {
            K k = (K) row.get(keyColumn);
            // The array follows valColumn's order, and a column missing from the row gives null in
            // its slot.
            Object[] val = new Object[valColumn.length];
            for (int i = 0; i < val.length; i++) {
                val[i] = row.get(valColumn[i]);
            }
            rslt.put(k, val);
        }
        return rslt;
    }

    /**
     * Carries the rewritten SQL and its ordered values; only parseNamedParams can create one,
     * since the constructor is private.
     */
    public static class NamedParamResult {

        private String sql;

        private Object[] values;

        private NamedParamResult(String sql, Object[] values) {
            this.sql = sql;
            this.values = values;
        }

        public String getSql() {
            return sql;
        }

        public Object[] getValues() {
            return values;
        }
    }
}
