package com.dradatro.training.module.student.vo;

import lombok.Data;

import java.time.LocalDateTime;

/** 学员考试 VO */
@Data
public class StudentExamVO {

    /** 考试ID */
    private Long id;

    /** 考试标题 */
    private String title;

    /** 考试说明 */
    private String description;

    /** 试卷ID */
    private Long paperId;

    /** 开始时间 */
    private LocalDateTime startTime;

    /** 结束时间 */
    private LocalDateTime endTime;

    /** 考试时长（分钟） */
    private Integer duration;

    /** 试卷总分 */
    private Integer totalScore;

    /** 及格分 */
    private Integer passScore;

    /** 最大考试次数 */
    private Integer maxAttempts;

    /** 已考次数 */
    private Integer attemptCount;

    /** 剩余考试次数 */
    private Integer remainingAttempts;

    /** 考试状态（ExamStatus 名称） */
    private String status;

    /** 状态名称 */
    private String statusName;

    /** 是否提交过试卷 */
    private Boolean submitted;

    /** 最高分 */
    private Integer bestScore;

    /** 是否已通过 */
    private Boolean passed;

    /** 最近一次提交的记录ID */
    private Long lastRecordId;

    /** 是否有进行中的答题记录 */
    private Boolean hasInProgressRecord;

    /** 进行中的答题记录ID */
    private Long inProgressRecordId;
}
