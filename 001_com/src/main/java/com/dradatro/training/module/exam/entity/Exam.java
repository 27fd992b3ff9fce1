/*
 * Maps an exam row in ex_exam, binding one paper to a start and end time and an attempt limit.
 * ExamTarget and ExamRecord rows point back to it through examId.
 */
package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ExamStatus;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 考试实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_exam")
public class Exam extends BaseEntity {

    private String title;

    private String description;

    /**
     * Score, duration and pass mark are not stored here; they come from the referenced Paper.
     */
    private Long paperId;

    private LocalDateTime startTime;

    private LocalDateTime endTime;

    private Integer maxAttempts;

    private Long departmentId;

    private Long creatorId;

    private ExamStatus status;
}
