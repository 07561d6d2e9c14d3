/*
 * Holds a sequence of entity queries, each paired with a union keyword, plus an ordering for the
 * combined result. Items are appended in order through add, and asc/desc calls accumulate sorts.
 * getOrderBy turns the sorts into an order-by column list resolved against the namespace through
 * MybatisHelper.
 */
package com.calvatro.db.mybatis;

import java.util.ArrayList;
import java.util.List;

/**
 * 定义一组联合查询参数
 */
public class UnionQueryParam {
    protected String namespace;
    /**
     * Insertion order is the order in which the queries are combined.
     */
    private List<UnionQueryParamItem> items = new ArrayList<>();
    private List<Sort> sorts;//排序条件，存在多个排序条件时，按照添加先后顺序排序,eg.asc(field1),desc(field2)-->order by field1, field2 desc

    UnionQueryParam(String namespace) {
        this.namespace = namespace;
    }

    void add(String union, EntityQueryParam param) {
        items.add(new UnionQueryParamItem(union, param));
    }

    public List<UnionQueryParamItem> getItems() {
        return items;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    public UnionQueryParam asc(String field) {
        prepareSorts();
        sorts.add(Sort.asc(field));
        return this;
    }

    public UnionQueryParam desc(String field) {
        prepareSorts();
        sorts.add(Sort.desc(field));
        return this;
    }

    private void prepareSorts() {
        if (sorts == null) {
            sorts = new ArrayList<>(2);
        }
    }

    public String getOrderBy() {
        // Returns null rather than "" when there is no sort, so the caller can leave out the
        // order-by clause entirely.
        if (sorts == null || sorts.isEmpty()) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        int index = 0;
        for (Sort sort : sorts) {
            // Sorts without a field are skipped, and index counts only written sorts, so ", "
            // appears only between them: asc("a"), desc("b") gives "<col of a>, <col of b> desc".
            if (sort.getField() == null) {
                continue;
            }
            String field = sort.getField();
            if (index++ > 0) {
                buff.append(", ");
            }
            // Expression sorts are resolved through getCustomSql, plain fields through
            // field2Column; both receive a null argument and a lambda returning null.
            if (sort.isExpression()) {
                buff.append(MybatisHelper.getCustomSql(namespace, field, null, p -> null));
            } else {
                buff.append(MybatisHelper.field2Column(namespace, field, null, p -> null));
            }
            if (!sort.isAsc()) {
                buff.append(" desc");
            }
        }
        return buff.toString();
    }


    public static class UnionQueryParamItem {
        private String union;
        private EntityQueryParam param;

        UnionQueryParamItem(String union, EntityQueryParam param) {
            this.union = union;
            this.param = param;
        }

        public String getUnion() {
            return union;
        }

        public EntityQueryParam getParam() {
            return param;
        }
    }

}
