/*
 * Carries a grader's submission as a non-empty list of per-question scores, each of which must
 * name a question and hold a score of at least zero.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 批改提交DTO
 */
@Data
public class ReviewSubmitDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotEmpty(message = "批改得分列表不能为空")
    @Valid
    private List<EssayScoreItem> scores;

    /**
     * 简答题得分项
     */
    @Data
    public static class EssayScoreItem implements Serializable {

        private static final long serialVersionUID = 1L;

        @NotNull(message = "题目ID不能为空")
        private Long questionId;

        /**
         * Only the lower bound is checked: 0 passes, -1 fails, and there is no maximum.
         */
        @NotNull(message = "得分不能为空")
        @Min(value = 0, message = "得分不能为负数")
        private Integer score;
    }
}
