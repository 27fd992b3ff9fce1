package com.dradatro.training.module.knowledge.vo;

import lombok.Data;

import java.time.LocalDateTime;
import java.util.List;

/** 课程评价聚合视图对象 */
@Data
public class KnowledgeReviewVO {

    /** 点赞数 */
    private Integer likeCount;

    /** 平均评分，无评分时为空 */
    private Double avgScore;

    /** 评论数 */
    private Integer commentCount;

    /** 当前用户是否已点赞 */
    private Boolean liked;

    /** 当前用户评分，未评分时为空 */
    private Integer myScore;

    /** 评论列表 */
    private List<CommentVO> comments;

    /** 评论视图对象 */
    @Data
    public static class CommentVO {

        /** 评论ID */
        private Long id;

        /** 评论人ID */
        private Long userId;

        /** 评论人姓名 */
        private String userName;

        /** 评论内容 */
        private String content;

        /** 评论时间 */
        private LocalDateTime createTime;
    }
}
