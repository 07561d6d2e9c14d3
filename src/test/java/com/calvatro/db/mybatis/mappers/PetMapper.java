/*
 * Mapper for Pet entities keyed by Long, adding nothing beyond BaseMapper.
 */
package com.calvatro.db.mybatis.mappers;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.db.mybatis.Pet;

public interface PetMapper extends BaseMapper<Pet, Long> {
}
