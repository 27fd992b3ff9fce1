/*
 * MyBatis-Plus mapper for Group that inherits the basic CRUD operations from BaseMapper and adds
 * none of its own.
 */
package com.dradatro.training.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.system.entity.Group;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface GroupMapper extends BaseMapper<Group> {
}
