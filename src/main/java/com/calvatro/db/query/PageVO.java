package com.calvatro.db.query;

import java.util.List;

/**
 * One page of rows with the total count of the query. Rows is null when the total is zero.
 */
public class PageVO<T> {

    private long total;

    private List<T> rows;

    public PageVO(long total, List<T> rows) {
        this.total = total;
        this.rows = rows;
    }

    public long getTotal() {
        return total;
    }

    public List<T> getRows() {
        return rows;
    }
}
