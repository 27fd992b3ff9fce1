/*
 * Reads live courseware rows (deleted = 0) of one knowledge item, both as a list ordered by sort
 * position and as the highest sort position.
 */
package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.Courseware;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 课件 Mapper。
 */
@Mapper
public interface CoursewareMapper extends BaseMapper<Courseware> {

    @Select("SELECT * FROM km_courseware WHERE knowledge_id = #{knowledgeId} AND deleted = 0 ORDER BY sort_order ASC")
    List<Courseware> selectByKnowledgeId(@Param("knowledgeId") Long knowledgeId);

    /**
     * COALESCE turns an empty set into -1, so adding one to the result yields 0 for the first
     * courseware.
     */
    @Select("SELECT COALESCE(MAX(sort_order), -1) FROM km_courseware WHERE knowledge_id = #{knowledgeId} AND deleted = 0")
    int selectMaxSortOrder(@Param("knowledgeId") Long knowledgeId);
}
