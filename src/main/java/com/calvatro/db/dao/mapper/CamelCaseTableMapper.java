/*
 * Converts between entity class names and underscore-separated table names. Each direction strips
 * its own configured affixes from the input and adds the other side's affixes to the output.
 * entity2TableName takes the class's simple name, cuts it at the first dollar sign and inserts
 * underscores before uppercase letters. tableName2EntityName splits on underscores and capitalizes
 * each piece.
 */
package com.calvatro.db.dao.mapper;

import org.springframework.util.StringUtils;

/**
 * 实体生成数据表：驼峰命名法<br>
 * <li>例如Demo生成为demo
 * <li>例如ProductItem生成为product_item
 */
public class CamelCaseTableMapper implements TableMapper {

    private String tablePrefix = "";
    private String tableSuffix = "";
    private String entityPrefix = "";
    private String entitySuffix = "";

    public String getTablePrefix() {
        return tablePrefix;
    }

    public void setTablePrefix(String tablePrefix) {
        this.tablePrefix = tablePrefix;
    }

    public String getTableSuffix() {
        return tableSuffix;
    }

    public void setTableSuffix(String tableSuffix) {
        this.tableSuffix = tableSuffix;
    }

    public String getEntityPrefix() {
        return entityPrefix;
    }

    public void setEntityPrefix(String entityPrefix) {
        this.entityPrefix = entityPrefix;
    }

    public String getEntitySuffix() {
        return entitySuffix;
    }

    public void setEntitySuffix(String entitySuffix) {
        this.entitySuffix = entitySuffix;
    }

    @Override
    public String entity2TableName(Class<?> entityClass) {

        String entityName = entityClass.getSimpleName();

        return entityName2TableName(entityName);
    }

    private String entityName2TableName(String entityName) {

        // Cutting at the first $ turns a simple name such as Order$$Sub into Order.
        int dynamicEntityIndex = entityName.indexOf("$");

        if (dynamicEntityIndex != -1) {
            entityName = entityName.substring(0, dynamicEntityIndex);
        }

        // remove prefix and suffix
        if (StringUtils.hasText(entityPrefix) && entityName.startsWith(entityPrefix)) {
            // Example: with entityPrefix T and tablePrefix t_, TUserInfo becomes UserInfo and then
            // t_user_info.
            entityName = entityName.substring(entityPrefix.length());
        }
        if (StringUtils.hasText(entitySuffix) && entityName.endsWith(entitySuffix)) {
            entityName = entityName.substring(0, entityName.length() - entitySuffix.length());
        }

        char[] arrays = entityName.toCharArray();
        StringBuilder buffer = new StringBuilder();

        // first suppresses the underscore only for the opening character, so unlike
        // CamelCaseColumnMapper no leading underscore appears; runs of capitals still split, so
        // HTMLPage becomes h_t_m_l_page.
        boolean first = true;
        for (char c : arrays) {

            if (Character.isUpperCase(c)) {

                if (!first) {
                    buffer.append("_");
                }

                buffer.append(Character.toLowerCase(c));

            } else {
                buffer.append(c);
            }

            if (first) {
                first = false;
            }
        }

        return tablePrefix + buffer.toString() + tableSuffix;
    }

    @Override
    public String tableName2EntityName(String tableName) {

        // remove prefix and suffix
        if (StringUtils.hasText(tablePrefix) && tableName.startsWith(tablePrefix)) {
            tableName = tableName.substring(tablePrefix.length());
        }
        if (StringUtils.hasText(tableSuffix) && tableName.endsWith(tableSuffix)) {
            tableName = tableName.substring(0, tableName.length() - tableSuffix.length());
        }

        // Only the first letter of each piece changes: product_item becomes ProductItem, while
        // ORDER stays ORDER.
        String[] spt = tableName.split("_");

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < spt.length; i++) {
            buffer.append(StringUtils.capitalize(spt[i]));
        }

        return entityPrefix + buffer.toString() + entitySuffix;
    }
}
