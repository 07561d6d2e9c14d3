/*
 * Adds custom SET expressions and version handling to an update filter param. updateSqlValue turns
 * field placeholders, the ${...} form used in withVersion, into column names. It then splits the
 * text around "#{...}" placeholders into SQL pieces and arguments, whose values come from the
 * subclass through getArgFieldValue. The resulting SqlValue is stored per field.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Maps;
import com.calvatro.db.Strings;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class AbstractUpdateParam<E> extends AbstractFilterParam<E> {

    protected Map<String, SqlValue> sqlValues; // 自定义的赋值SQL表达式

    @Deprecated
    public E addSqlValue(String field, String sqlValue) {
        return updateSqlValue(field, sqlValue);
    }

    /**
     * 自定义表达式实现字段赋值
     * 例如：update labelInstance set enabledFlag = ifNull(${enabledFlag}, 0) + 1
     *
     * @param field the field name
     * @param sqlValue the sql expression.Field omit prefix
     */
    public E updateSqlValue(String field, String sqlValue) {
        if (this.sqlValues == null) {
            this.sqlValues = new HashMap<>(2);
        }
        SqlValue value = new SqlValue();
        Set<String> fields = Strings.getPlaceHolders(sqlValue);
        if (!fields.isEmpty()) {
            Map<String, String> placeHolders = Maps.newHashMapWithExpectedSize(fields.size());
            for (String f : fields) {
                placeHolders.put(f, MybatisHelper.field2Column(this.namespace, this.getEntityClass(), f));
            }
            sqlValue = Strings.replace(sqlValue, placeHolders);
        }
        Strings.parsePlaceHolders(sqlValue, "#{", "}",
                placeHolder -> value.arg(getArgFieldValue(field, placeHolder)),
                s -> value.sql(s)
        );
        // A second call for the same field replaces the earlier expression.
        sqlValues.put(field, value);
        return (E) this;
    }

    public Map<String, SqlValue> getSqlValues() {
        return sqlValues;
    }

    public E withVersion(String versionField, Object version) {
        return withVersion(versionField, version, false);
    }

    /**
     * Example: withVersion("version", 3) sets version to ifNull(<version column>, 0) + 1 and adds
     * eq("version", 3), so the update matches only while the stored version is still 3. With a
     * null version, skipOnNull true leaves the param unchanged; false still increments and calls
     * nvl on the field instead of eq.
     */
    public E withVersion(String versionField, Object version, boolean skipOnNull) {
        if (version == null && skipOnNull) {
            return (E) this;
        }
        updateSqlValue(versionField, "ifNull(${" + versionField + "}, 0) + 1");
        if (version != null) {
            eq(versionField, version);
        } else {
            nvl(versionField);
        }
        return (E) this;
    }

    protected abstract Object getArgFieldValue(String field, String placeHolder);
}
