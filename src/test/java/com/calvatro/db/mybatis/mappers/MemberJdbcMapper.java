/*
 * Mapper for Member with Long keys, extending BaseJdbcMapper without additions.
 */
package com.calvatro.db.mybatis.mappers;

import com.calvatro.db.mybatis.BaseJdbcMapper;
import com.calvatro.db.mybatis.Member;

public interface MemberJdbcMapper extends BaseJdbcMapper<Member, Long> {
}
