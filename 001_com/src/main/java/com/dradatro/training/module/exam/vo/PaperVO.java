/*
 * Presents a paper with department and creator names and a question count. Each question entry
 * nests the full QuestionVO.
 */
package com.dradatro.training.module.exam.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 试卷视图 */
@Data
public class PaperVO {

    private Long id;

    private String title;

    private String description;

    private Integer totalScore;

    private Integer duration;

    private Integer passScore;

    private Long departmentId;

    private String departmentName;

    private String status;

    private String statusName;

    private Long creatorId;

    private String creatorName;

    private LocalDateTime createTime;

    private LocalDateTime publishTime;

    /**
     * Kept separate from the questions list, so a count can be shown even when the list itself is
     * left null.
     */
    private Integer questionCount;

    private List<PaperQuestionVO> questions;

    /** 试卷题目 */
    @Data
    public static class PaperQuestionVO {

        /**
         * This is the link row's own id, which is distinct from questionId.
         */
        private Long id;

        private Long questionId;

        private Integer score;

        private Integer sortOrder;

        private QuestionVO question;
    }
}
