/*
 * Response returned after an exam submission: record id, score against total, pass flag, review
 * status, rank among participants and per-question answer details.
 */
package com.dradatro.training.module.student.dto.response;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

import java.util.List;

@Data
public class ExamSubmitResponse {
    private Long recordId;
    private Integer score;
    private Integer totalScore;
    private Boolean passed;
    private String reviewStatus;
    private Integer rank;
    private Integer totalParticipants;
    /** 是否包含简答题 */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private transient Boolean hasEssay;
    private List<AnswerDetail> answers;

    /**
     * Each entry pairs the submitted answer with the correct answer, its score and its analysis.
     */
    @Data
    public static class AnswerDetail {
        private Long questionId;
        private String myAnswer;
        private String correctAnswer;
        private Boolean correct;
        private Integer score;
        private String analysis;
        /**
         * The review fields appear in JSON only once they are set.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Boolean reviewed;
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private Integer reviewScore;
    }
}
