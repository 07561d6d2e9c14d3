/*
 * Declares the MyBatis read operations shared by entity mappers. Each method carries an
 * @SelectProvider annotation, so MyBatis asks a provider class for the SQL at call time instead of
 * reading a fixed statement. Every method except listMapBySql takes a query parameter object and
 * gets its SQL from BaseMapperProvider.dynamicSQL. Those methods differ only in the Java type
 * MyBatis maps the result into, from a count or a single scalar up to lists of rows, maps or
 * entities. listMapBySql alone takes raw SQL plus named parameters and goes through
 * BaseSQLBuilder.buildBySQL.
 */
package com.calvatro.db.mybatis;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.SelectProvider;

/**
 * E is the entity type bound to the mapper, and get and list return it. getForEntity and
 * listForEntity are generic in T and take an EntityQueryParam instead of a filter parameter.
 */
public interface BaseSelectMapper<E> extends IBaseMapper<E> {
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    Integer count(AbstractQueryFilterParam<?> param);

    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<Map<String, Object>> listForMap(AbstractQueryFilterParam<?> param);

    /**
     * Single-result methods like this one expect at most one row. In MyBatis, a select with a
     * non-collection return type that yields several rows throws TooManyResultsException.
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    Map<String, Object> getForMap(AbstractQueryFilterParam<?> param);

    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    <T> T getForEntity(EntityQueryParam param);

    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    <T> List<T> listForEntity(EntityQueryParam param);

    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    E get(AbstractQueryFilterParam<?> param);

    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<E> list(AbstractQueryFilterParam<?> param);

    @SelectProvider(type = BaseSQLBuilder.class, method = "buildBySQL")
    List<Map<String, Object>> listMapBySql(String sql, @Param("param") Map<String, Object> params);

    /**
     * String型查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    String getForString(AbstractQueryFilterParam<?> param);

    /**
     * Long型查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    Long getForLong(AbstractQueryFilterParam<?> param);

    /**
     * Integer型查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    Integer getForInteger(AbstractQueryFilterParam<?> param);

    /**
     * BigDecimal型查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    BigDecimal getForBigDecimal(AbstractQueryFilterParam<?> param);

    /**
     * Date型查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    Date getForDate(AbstractQueryFilterParam<?> param);

    /**
     * List[String]查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<String> listForString(AbstractQueryFilterParam<?> param);

    /**
     * List[Long]查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<Long> listForLong(AbstractQueryFilterParam<?> param);

    /**
     * List[Integer]查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<Integer> listForInteger(AbstractQueryFilterParam<?> param);

    /**
     * List[BigDecimal]查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<BigDecimal> listForBigDecimal(AbstractQueryFilterParam<?> param);

    /**
     * List[Date]查询
     * @param param
     * @return
     */
    @SelectProvider(type = BaseMapperProvider.class, method = "dynamicSQL")
    List<Date> listForDate(AbstractQueryFilterParam<?> param);

}
