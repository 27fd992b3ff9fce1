/*
 * Maps one review action in km_knowledge_review. The type column decides which of liked, score or
 * content carries the meaningful value, so a like, a rating and a comment are separate rows.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识评价实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_knowledge_review")
public class KnowledgeReview extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 课程ID
     */
    private Long knowledgeId;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 类型：0 点赞，1 评分，2 评论
     */
    private Integer type;

    /**
     * 是否点赞：1 是
     */
    private Integer liked;

    /**
     * 评分（1-5）
     */
    private Integer score;

    /**
     * 评论内容
     */
    private String content;
}
