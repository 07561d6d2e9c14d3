/*
 * Member mapper with Long keys, adding countAll, which counts member table rows through an
 * annotated select.
 */
package com.calvatro.db.mybatis.mappers;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.db.mybatis.Member;
import com.calvatro.db.mybatis.QueryParam;

import org.apache.ibatis.annotations.Select;

public interface MemberMapper extends BaseMapper<Member, Long> {

    @Select("select count(*) from member")
    int countAll(QueryParam param);
}
