package com.calvatro.db.mybatis;

/**
 * One order by item. A compressed sort holds an expression whose ${field} placeholders are turned
 * into columns, otherwise a single field.
 */
public class Sort {
    private String field;
    private String prefix;
    private boolean asc;
    private boolean compression;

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

    public Sort withCompression() {
        this.compression = true;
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

    public boolean isCompression() {
        return compression;
    }
}
