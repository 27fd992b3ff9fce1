/*
 * Tag mapper that adds a count of a group's tags that are not soft-deleted, so a group holding
 * only deleted tags counts as 0.
 */
package com.dradatro.training.module.knowledge_resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge_resource.entity.KrTag;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface KrTagMapper extends BaseMapper<KrTag> {

    /* 统计某分组下标签数 */
    @Select("SELECT COUNT(*) FROM kr_tag WHERE group_id = #{groupId} AND deleted = 0")
    int countByGroupId(@Param("groupId") Long groupId);
}
