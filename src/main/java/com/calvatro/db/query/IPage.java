/*
 * Exposes a page number and a page size for paged queries.
 */
package com.calvatro.db.query;

public interface IPage {
    int getPage();

    int getLimit();
}
