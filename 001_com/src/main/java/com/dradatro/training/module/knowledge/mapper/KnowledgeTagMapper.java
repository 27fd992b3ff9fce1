/*
 * Adds removal of every tag link of one knowledge item to the generic mapper.
 */
package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.KnowledgeTag;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 知识标签关联 Mapper。
 */
@Mapper
public interface KnowledgeTagMapper extends BaseMapper<KnowledgeTag> {

    /**
     * Hard delete of all matching rows; the result is the count removed.
     */
    @Delete("DELETE FROM km_knowledge_tag WHERE knowledge_id = #{knowledgeId}")
    int deleteByKnowledgeId(@Param("knowledgeId") Long knowledgeId);
}
