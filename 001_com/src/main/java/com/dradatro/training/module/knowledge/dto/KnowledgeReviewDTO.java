package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

/** 课程评价提交 DTO */
@Data
public class KnowledgeReviewDTO {

    /** 评价类型：0 点赞，1 评分，2 评论 */
    @NotNull(message = "评价类型不能为空")
    private Integer type;

    /** 是否点赞：1 点赞，0 取消 */
    private Integer liked;

    /** 评分（1-5） */
    private Integer score;

    /** 评论内容 */
    private String content;
}
