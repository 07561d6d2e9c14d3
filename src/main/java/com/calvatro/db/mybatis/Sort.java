package com.calvatro.db.mybatis;

/**
 * One order by item. An expression sort holds an expression whose ${field} placeholders are turned
 * into columns, otherwise a single field.
 */
public class Sort {
    private String field;
    private String prefix;
    private boolean asc;
    private boolean expression;

    public static Sort asc(String field) {
        return new Sort(field, true);
    }

    public static Sort desc(String field) {
        return new Sort(field, false);
    }

    private Sort(String field, boolean asc) {
        this.field = field;
        this.asc = asc;
    }

    public Sort withExpression() {
        this.expression = true;
        return this;
    }

    public String getField() {
        return field;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isAsc() {
        return asc;
    }

    public boolean isExpression() {
        return expression;
    }
}
