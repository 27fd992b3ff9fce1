/*
 * Request body for a student's saved exam answers, with one item per question id holding its
 * answer text.
 */
package com.dradatro.training.module.student.dto.request;

import com.fasterxml.jackson.annotation.JsonInclude;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.util.List;

@Data
public class ExamAnswerSaveRequest {

    /**
     * A missing list fails validation, but an empty list passes.
     */
    @NotNull(message = "答案不能为空")
    private List<AnswerItem> answers;

    @Data
    public static class AnswerItem {
        private Long questionId;
        private String answer;
        /**
         * These grading fields are left out of serialized JSON while they are null.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Boolean correct;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Integer score;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Boolean reviewed;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Integer reviewScore;
    }
}
