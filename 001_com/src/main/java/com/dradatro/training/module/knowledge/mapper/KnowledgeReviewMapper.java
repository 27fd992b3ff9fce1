/*
 * Queries one review table in which the type column separates kinds: type 0 rows hold likes, type
 * 1 rows hold scores and type 2 rows hold comments; each query skips soft-deleted rows.
 */
package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.module.knowledge.entity.KnowledgeReview;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 知识评价/互动 Mapper。
 */
@Mapper
public interface KnowledgeReviewMapper extends BaseMapper<KnowledgeReview> {

    /**
     * Counts only type 0 rows whose liked flag is 1.
     */
    @Select("SELECT COUNT(*) FROM km_knowledge_review WHERE knowledge_id = #{knowledgeId} AND type = 0 AND liked = 1 AND deleted = 0")
    int countLikes(@Param("knowledgeId") Long knowledgeId);

    /**
     * AVG yields SQL NULL when no score rows exist, hence the boxed Double.
     */
    @Select("SELECT AVG(score) FROM km_knowledge_review WHERE knowledge_id = #{knowledgeId} AND type = 1 AND deleted = 0")
    Double avgScore(@Param("knowledgeId") Long knowledgeId);

    @Select("SELECT COUNT(*) FROM km_knowledge_review WHERE knowledge_id = #{knowledgeId} AND type = 2 AND deleted = 0")
    int countComments(@Param("knowledgeId") Long knowledgeId);

    /**
     * Newest comments come first; the Page argument lets MyBatis-Plus pagination limit and count
     * the result.
     */
    @Select("SELECT * FROM km_knowledge_review WHERE knowledge_id = #{knowledgeId} AND type = 2 AND deleted = 0 ORDER BY create_time DESC")
    List<KnowledgeReview> selectComments(Page<KnowledgeReview> page, @Param("knowledgeId") Long knowledgeId);

    /**
     * Returns at most one row, or null when the user has no review of that type.
     */
    @Select("SELECT * FROM km_knowledge_review WHERE knowledge_id = #{knowledgeId} AND user_id = #{userId} AND type = #{type} AND deleted = 0 LIMIT 1")
    KnowledgeReview selectByUserAndType(@Param("knowledgeId") Long knowledgeId,
                                         @Param("userId") Long userId,
                                         @Param("type") int type);
}
