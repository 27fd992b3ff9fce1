/*
 * MyBatis-Plus mapper for LecturerLevel that inherits the basic CRUD operations from BaseMapper
 * and adds none of its own.
 */
package com.dradatro.training.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.system.entity.LecturerLevel;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface LecturerLevelMapper extends BaseMapper<LecturerLevel> {
}
