/*
 * Reads and removes the visibility target rows of one knowledge item, on top of the generic
 * mapper.
 */
package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.KnowledgeTarget;

import java.util.List;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 知识可见目标 Mapper。
 */
@Mapper
public interface KnowledgeTargetMapper extends BaseMapper<KnowledgeTarget> {

    /**
     * No deleted filter here, unlike the courseware and review queries.
     */
    @Select("SELECT * FROM km_knowledge_target WHERE knowledge_id = #{knowledgeId}")
    List<KnowledgeTarget> selectByKnowledgeId(@Param("knowledgeId") Long knowledgeId);

    /**
     * Deletes every target row of the item; returns 0 if there were none.
     */
    @Delete("DELETE FROM km_knowledge_target WHERE knowledge_id = #{knowledgeId}")
    int deleteByKnowledgeId(@Param("knowledgeId") Long knowledgeId);
}
