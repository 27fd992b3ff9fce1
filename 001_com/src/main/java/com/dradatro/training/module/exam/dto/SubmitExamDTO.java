/*
 * Carries the answers to save or submit for one exam record; only recordId is required.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/** 保存/提交答卷DTO */
@Data
public class SubmitExamDTO {

    @NotNull(message = "考试记录ID不能为空")
    private Long recordId;

    private List<AnswerDTO> answers;

    /** 单题作答 */
    @Data
    public static class AnswerDTO {

        /**
         * Pairs a question id with the answer text; neither field is validated.
         */
        private Long questionId;

        private String answer;
    }
}
