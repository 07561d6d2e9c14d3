/*
 * Mapper for MemberDept entities keyed by Long, adding nothing beyond BaseMapper.
 */
package com.calvatro.db.mybatis.mappers;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.db.mybatis.MemberDept;

public interface MemberDeptMapper extends BaseMapper<MemberDept, Long> {
}
