/*
 * Tag-group mapper with no custom SQL; its queries come from the inherited MyBatis-Plus CRUD.
 */
package com.dradatro.training.module.knowledge_resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge_resource.entity.KrTagGroup;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface KrTagGroupMapper extends BaseMapper<KrTagGroup> {
}
