/*
 * Maps one user's attempt at an exam in ex_exam_record. It tracks status, start, save and submit
 * times, the saved answers, score and pass result, and review fields.
 */
package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ReviewStatus;
import com.dradatro.training.common.enums.SubmitSource;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 考试记录实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_exam_record")
public class ExamRecord extends BaseEntity {

    private Long examId;

    private Long userId;

    private Integer attemptNo;

    private ExamRecordStatus status;

    private LocalDateTime startTime;

    private LocalDateTime submitTime;

    private LocalDateTime lastSaveTime;

    /**
     * Answers are kept as one String column, while SubmitExamDTO sends them as a list.
     */
    private String answers;

    private Integer score;

    private Boolean passed;

    /**
     * This is the MyBatis-Plus optimistic-lock field. With its interceptor in place, an update
     * succeeds only while the stored version still matches, then increments it, so only one of two
     * concurrent saves of the same record can succeed.
     */
    @Version
    private Integer version;

    private SubmitSource submitSource;

    private ReviewStatus reviewStatus;

    private Long reviewerId;

    private LocalDateTime reviewTime;
}
