/*
 * Extends the generic lecturer-link mapper with removal of every link of one knowledge item.
 */
package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.KnowledgeLecturer;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

/**
 * 知识课程讲师 Mapper。
 */
@Mapper
public interface KnowledgeLecturerMapper extends BaseMapper<KnowledgeLecturer> {

    /**
     * Physical DELETE with no deleted filter; returns the number of rows removed, 0 when none
     * match.
     */
    @Delete("DELETE FROM km_knowledge_lecturer WHERE knowledge_id = #{knowledgeId}")
    int deleteByKnowledgeId(@Param("knowledgeId") Long knowledgeId);
}
