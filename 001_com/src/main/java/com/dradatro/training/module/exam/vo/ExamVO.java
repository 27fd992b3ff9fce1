/*
 * Presents an exam with the linked paper's title and scoring copied in, department and creator
 * names, and its audience targets.
 */
package com.dradatro.training.module.exam.vo;

import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/** 考试视图 */
@Data
public class ExamVO {

    private Long id;

    private String title;

    private String description;

    private Long paperId;

    private String paperTitle;

    /**
     * The paperTotalScore, paperDuration and paperPassScore fields mirror the linked Paper, so a
     * client needs no second lookup for them.
     */
    private Integer paperTotalScore;

    private Integer paperDuration;

    private Integer paperPassScore;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private Integer maxAttempts;

    private Long departmentId;

    private String departmentName;

    /**
     * Status is sent both as its code text and as a display name; the same applies to targetType
     * in ExamTargetVO.
     */
    private String status;

    private String statusName;

    private Long creatorId;

    private String creatorName;

    private LocalDateTime createTime;

    private List<ExamTargetVO> targets;

    /**
     * This field and the four after it have no counterpart on Exam, so they hold statistics filled
     * in when the view is built.
     */
    private Integer totalCount;

    private Integer submitCount;

    private Integer passCount;

    private Integer currentAttempts;

    private Integer highestScore;

    /** 考试目标 */
    @Data
    public static class ExamTargetVO {

        private Long id;

        /**
         * Sent as text here, whereas ExamTarget holds a TargetType enum.
         */
        private String targetType;

        private String targetTypeName;

        private Long targetId;

        private String targetName;
    }
}
