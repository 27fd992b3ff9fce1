/*
 * Carries the request for generating an exam paper automatically. Validation requires a title, a
 * duration and a pass score. For each question type there is a count and a per-question score, and
 * all of these default to zero when the request omits them. Department and category are optional.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

import lombok.Data;

/**
 * 自动组卷DTO
 */
@Data
public class AutoPaperDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotBlank(message = "试卷标题不能为空")
    private String title;

    private String description;

    @NotNull(message = "考试时长不能为空")
    private Integer duration;

    @NotNull(message = "及格分数不能为空")
    private Integer passScore;

    /**
     * Optional, with no constraint.
     */
    private Long departmentId;

    /** 单选题数量 */
    private Integer singleCount = 0;

    /** 单选题每题分值 */
    private Integer singleScore = 0;

    /** 多选题数量 */
    private Integer multipleCount = 0;

    /** 多选题每题分值 */
    private Integer multipleScore = 0;

    /** 判断题数量 */
    private Integer judgeCount = 0;

    /** 判断题每题分值 */
    private Integer judgeScore = 0;

    /**
     * Optional, like departmentId.
     */
    private Long categoryId;

    /**
     * Essay questions follow the same count-and-score pair with a zero default.
     */
    private Integer essayCount = 0;

    private Integer essayScore = 0;
}
