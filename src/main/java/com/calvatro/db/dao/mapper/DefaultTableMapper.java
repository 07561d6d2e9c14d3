/*
 * Table mapper that lowercases the class's simple name and cuts it at the first dollar sign; the
 * reverse direction only capitalizes the first letter.
 */
package com.calvatro.db.dao.mapper;

import org.springframework.util.StringUtils;

public class DefaultTableMapper implements TableMapper {

    @Override
    public String entity2TableName(Class<?> entityClass) {
        String table = entityClass.getSimpleName().toLowerCase();

        int dynamicEntityIndex = table.indexOf("$");
        if (dynamicEntityIndex != -1) {
            return table.substring(0, dynamicEntityIndex);
        }

        return table;
    }

    @Override
    public String tableName2EntityName(String tableName) {
        // So product_item maps back to Product_item, not ProductItem.
        return StringUtils.capitalize(tableName);
    }
}
