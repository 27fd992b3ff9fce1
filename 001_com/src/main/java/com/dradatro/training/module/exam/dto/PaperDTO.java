/*
 * Carries a manually assembled paper from the client. Bean Validation rejects a blank title or a
 * null total score, duration or pass score; the question list and each entry's score and order are
 * not checked.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/** 试卷新增/编辑DTO（手动组卷） */
@Data
public class PaperDTO {

    private Long id;

    @NotBlank(message = "试卷标题不能为空")
    private String title;

    private String description;

    @NotNull(message = "试卷总分不能为空")
    private Integer totalScore;

    @NotNull(message = "考试时长不能为空")
    private Integer duration;

    @NotNull(message = "及格分数不能为空")
    private Integer passScore;

    private Long departmentId;

    private List<PaperQuestionDTO> questions;

    /** 试卷题目 */
    @Data
    public static class PaperQuestionDTO {

        private Long questionId;

        private Integer score;

        private Integer sortOrder;
    }
}
