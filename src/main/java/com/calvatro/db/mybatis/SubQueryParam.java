/*
 * Describes a sub query that filters a main entity query by columns, compared with a stored
 * operator against fields selected from a joined entity query. The filter fields come from
 * withFilter calls. If none were added, the first getFilterColumns call takes them from the
 * inherited joinFields map.
 */
package com.calvatro.db.mybatis;

import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.dao.InvalidDataAccessResourceUsageException;
import org.springframework.util.StringUtils;

public class SubQueryParam extends AbstractSubQueryParam<SubQueryParam> {
    // 要做子查询的过滤字段
    private List<String> filterFields;

    // 子查询操作符
    private String operator;

    public SubQueryParam(String namespace, String operator, EntityQueryParam mainEntityQueryParam, EntityQueryParam joinEntityQueryParam) {
        super(namespace, mainEntityQueryParam, joinEntityQueryParam);
        this.operator = operator;
    }

    public SubQueryParam withFilter(String filterField, String subQuerySelectField) {
        if (filterFields == null) {
            filterFields = Lists.newArrayList();
        }
        filterFields.add(filterField);
        // With a null select field, the filter field is recorded but nothing is added to the join
        // query's selects.
        if (subQuerySelectField != null) {
            super.getJoinParam().select(subQuerySelectField);
        }
        return this;
    }

    public String getFilterColumns() {
        // This fallback runs only while filterFields is null, so it fills the list once. The map
        // keys become main filter fields and the map values become selects on the join query.
        if (filterFields == null && joinFields != null) {
            filterFields = Lists.newArrayList(joinFields.keySet());
            super.getJoinParam().selects(joinFields.values().toArray(new String[joinFields.size()]));
        }
        if (filterFields == null) {
            throw new InvalidDataAccessResourceUsageException("Sub query not assigned join fields");
        }
        // Fields are mapped to columns for the main entity and its prefix, then joined with
        // commas, so columns a and b give "a,b".
        String[] columns = MybatisHelper.fields2Columns(namespace, super.getMainParam().getEntityClass(),
                filterFields.toArray(new String[filterFields.size()]), super.getMainParam().getPrefix());
        return StringUtils.arrayToCommaDelimitedString(columns);
    }

    public String getOperator() {
        return operator;
    }
}
