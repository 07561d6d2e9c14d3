package com.calvatro.db.mybatis;

import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.UpdateProvider;

public interface BaseUpdateMapper<E> extends IBaseMapper<E> {

    /**
     * batch update elements.
     *
     * @param param
     *            The table param to update
     * @return updated rows
     * @see BatchUpdateParam
     */
    @UpdateProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    int batchUpdate(BatchUpdateParam param);

    /**
     * update single element.
     *
     * @param param
     *            The table param to update
     * @return updated rows
     */
    @UpdateProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    int update(UpdateParam param);

    /**
     * update single field
     *
     * @param param
     *            The table param to update
     * @return updated rows
     */
    @UpdateProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    int updateField(UpdateFieldParam param);

    /**
     * The first argument is the SQL, wrapped in script tags. Values are reached through item, for
     * example #{item.id}.
     */
    @UpdateProvider(type = BaseSQLBuilder.class, method = "buildBySQL")
    int updateBySQL(String sql, @Param("item") Map<String, Object> params);
}
