/*
 * Exposes the list of Filter objects a parameter carries.
 */
package com.calvatro.db.mybatis;

import java.util.List;

public interface IFilterParam {
    List<Filter> getFilters();
}
