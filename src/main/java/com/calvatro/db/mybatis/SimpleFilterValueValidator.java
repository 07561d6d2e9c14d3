/*
 * Accepts a filter value only if it is non-null and, when it is a string, contains non-whitespace
 * text. checkValue runs the string, number and object checks in turn and rejects on the first
 * failure.
 */
package com.calvatro.db.mybatis;

import org.springframework.util.StringUtils;

public class SimpleFilterValueValidator implements FilterValueValidator {
    @Override
    public boolean checkValue(Object val) {
        if (!checkStringValue(val)) {
            return false;
        }
        if (!checkNumberValue(val)) {
            return false;
        }
        if (!checkObjectValue(val)) {
            return false;
        }
        return true;
    }

    /**
     * Values that are not strings pass this check; for example, " " fails it and "a" passes.
     */
    protected boolean checkStringValue(Object value) {
        if (value instanceof String) {
            return StringUtils.hasText((String) value);
        }
        return true;
    }

    protected boolean checkNumberValue(Object value) {
        if (value instanceof Number) {
            return value != null;
        }
        return true;
    }

    protected boolean checkObjectValue(Object value) {
        return value != null;
    }
}
