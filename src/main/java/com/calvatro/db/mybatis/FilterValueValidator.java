/*
 * Contract for deciding whether a single filter value is acceptable.
 */
package com.calvatro.db.mybatis;

public interface FilterValueValidator {
    public boolean checkValue(Object object);
}
