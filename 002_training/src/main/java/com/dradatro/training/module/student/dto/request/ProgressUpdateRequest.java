/*
 * Request body for reporting learning progress: duration, a 0–100 progress value and the learning
 * source are required, while video position and plan id are optional.
 */
package com.dradatro.training.module.student.dto.request;

import com.dradatro.training.common.enums.LearningSource;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
public class ProgressUpdateRequest {

    /**
     * Zero passes; only negative durations fail.
     */
    @NotNull(message = "学习时长不能为空")
    @Min(value = 0, message = "学习时长不能为负数")
    private Long duration;

    @NotNull(message = "进度不能为空")
    @Min(value = 0, message = "进度不能小于0")
    @Max(value = 100, message = "进度不能大于100")
    private Integer progress;

    /**
     * This field has no constraint, so null passes validation.
     */
    private Long videoPosition;

    @NotNull(message = "学习来源不能为空")
    private LearningSource source;

    private Long planId;
}
