package com.calvatro.db.mybatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;

/**
 * 新增记录
 */
public interface BaseInsertMapper<E, ID> extends IBaseMapper<E> {

    /**
     * 批量新增
     *
     * @param param {@link com.calvatro.db.mybatis.BatchInsertParam}
     */
    @InsertProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    int batchAdd(BatchInsertParam param);

    /**
     * 每条记录独立入库
     *
     * @param param {@link com.calvatro.db.mybatis.BatchUpsertParam}
     */
    @InsertProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    int batchUpsert(BatchUpsertParam param);

    /**
     * 新增一条记录
     *
     * @param param the insert parameter {@link com.calvatro.db.mybatis.InsertParam}
     */
    @InsertProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    @Options(useGeneratedKeys = true, keyProperty = "entity.id", keyColumn = "id")
    void add(InsertParam param);

    /**
     * 新增一条记录，如果数据库已存在该记录，则更新，否则新增
     *
     * @param param {@link com.calvatro.db.mybatis.UpsertParam}
     */
    @InsertProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    @Options(useGeneratedKeys = true, keyProperty = "entity.id", keyColumn = "id")
    void upsert(UpsertParam param);

    /**
     * 批量新增 预编译
     * <p>
     * sql语句 例如：insert into my_demo_entity (name, enabledFlag, account_id, create_user_id, update_user_id, create_time, update_time) values (#{insertList[0].name}, #{insertList[0].enabledFlag}, #{insertList[0].account_id}, #{insertList[0].create_user_id}, #{insertList[0].update_user_id}, #{insertList[0].create_time}, #{insertList[0].update_time}), (#{insertList[1].name}, #{insertList[1].enabledFlag}, #{insertList[1].account_id}, #{insertList[1].create_user_id}, #{insertList[1].update_user_id}, #{insertList[1].create_time}, #{insertList[1].update_time})
     * 批量参数 key是对应字段名称 value是对应字段的值
     *
     * @see com.calvatro.db.mybatis.BaseSQLBuilder
     */
    @InsertProvider(type = BaseSQLBuilder.class, method = "buildBySQL")
    int batchAddBySQL(String sql, @Param("insertList") List<Map<String, Object>> insertList);
}
