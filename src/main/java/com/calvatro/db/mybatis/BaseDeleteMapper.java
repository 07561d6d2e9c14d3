/*
 * Adds a filtered delete whose SQL comes from the shared dynamicSQL provider method.
 */
package com.calvatro.db.mybatis;

import org.apache.ibatis.annotations.DeleteProvider;

public interface BaseDeleteMapper<E> extends IBaseMapper<E> {

    @DeleteProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    int delete(AbstractFilterParam<?> param);
}
