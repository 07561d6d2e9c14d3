/*
 * A concrete query filter parameter that can be created empty, with preset select fields, or with
 * the immutable flag.
 */
package com.calvatro.db.mybatis;

public class QueryParam extends AbstractQueryFilterParam<QueryParam> {

    /**
     * A shared instance created with the immutable flag set.
     */
    public final static QueryParam EMPTY = new QueryParam(true);

    public QueryParam() {
    }

    public QueryParam(String... selectFields) {
        super.selects(selectFields);
    }

    public QueryParam(boolean immutable) {
        super(immutable);
    }

}
