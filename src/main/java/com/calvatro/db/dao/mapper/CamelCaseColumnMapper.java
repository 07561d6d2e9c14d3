/*
 * Converts between camel-case field names and underscore-separated column names. Each direction
 * strips its own configured affixes from the input and adds the other side's affixes to the
 * output. field2Column splits the name before each uppercase letter. column2Field lowercases the
 * name, splits it at underscores and capitalizes each piece after the first.
 */
package com.calvatro.db.dao.mapper;

import org.springframework.util.StringUtils;

public class CamelCaseColumnMapper implements ColumnMapper {

    /**
     * All four affixes default to empty, which disables stripping and adds nothing.
     */
    private String fieldPrefix = "";
    private String fieldSuffix = "";
    private String columnPrefix = "";
    private String columnSuffix = "";

    public String getFieldPrefix() {
        return fieldPrefix;
    }

    public void setFieldPrefix(String fieldPrefix) {
        this.fieldPrefix = fieldPrefix;
    }

    public String getFieldSuffix() {
        return fieldSuffix;
    }

    public void setFieldSuffix(String fieldSuffix) {
        this.fieldSuffix = fieldSuffix;
    }

    public String getColumnPrefix() {
        return columnPrefix;
    }

    public void setColumnPrefix(String columnPrefix) {
        this.columnPrefix = columnPrefix;
    }

    public String getColumnSuffix() {
        return columnSuffix;
    }

    public void setColumnSuffix(String columnSuffix) {
        this.columnSuffix = columnSuffix;
    }

    @Override
    public String field2Column(Class<?> entityClass, String fieldName) {

        // remove prefix and suffix
        if (StringUtils.hasText(fieldPrefix) && fieldName.startsWith(fieldPrefix)) {
            fieldName = fieldName.substring(fieldPrefix.length());
        }
        if (StringUtils.hasText(fieldSuffix) && fieldName.endsWith(fieldSuffix)) {
            fieldName = fieldName.substring(0, fieldName.length() - fieldSuffix.length());
        }

        char[] fieldArrays = fieldName.toCharArray();
        StringBuilder buffer = new StringBuilder();

        // Every uppercase letter, including the first, gets an underscore: userName becomes
        // user_name, and URL becomes _u_r_l.
        for (char c : fieldArrays) {

            if (Character.isUpperCase(c)) {
                buffer.append("_");
                buffer.append(Character.toLowerCase(c));
            } else {
                buffer.append(c);
            }
        }

        return columnPrefix + buffer.toString() + columnSuffix;
    }

    @Override
    public String column2Field(String tableName, String columnName) {

        // remove prefix and suffix
        if (StringUtils.hasText(columnPrefix) && columnName.startsWith(columnPrefix)) {
            columnName = columnName.substring(columnPrefix.length());
        }
        if (StringUtils.hasText(columnSuffix) && columnName.endsWith(columnSuffix)) {
            columnName = columnName.substring(0, columnName.length() - columnSuffix.length());
        }

        // 大写开头的列名先整体转为小写
        if (columnName.length() > 1) {
            if (Character.isUpperCase(columnName.charAt(0))) {
                columnName = columnName.toLowerCase();
            }
        } else {
            // A column of one character or none skips case conversion and is only wrapped in field
            // affixes.
            return fieldPrefix + columnName + fieldSuffix;
        }

        // A column without underscores keeps its case unless it starts uppercase: userName stays
        // userName, while UserName becomes username.
        if (columnName.contains("_")) {

            // The whole name is lowercased before splitting, so user_NAME_id becomes user, name,
            // id and then userNameId.
            String[] spt = columnName.toLowerCase().split("_");

            StringBuilder buffer = new StringBuilder();
            buffer.append(spt[0]);
            for (int i = 1; i < spt.length; i++) {
                buffer.append(StringUtils.capitalize(spt[i]));
            }

            columnName = buffer.toString();
        }

        return fieldPrefix + columnName + fieldSuffix;
    }
}
