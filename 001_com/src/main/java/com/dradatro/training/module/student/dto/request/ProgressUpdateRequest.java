/*
 * Carries a learner's progress report for one courseware item. Bean Validation requires the id, a
 * duration of zero or more, a progress from 0 to 100 inclusive, and a learning source.
 */
package com.dradatro.training.module.student.dto.request;

import com.dradatro.training.common.enums.LearningSource;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

@Data
public class ProgressUpdateRequest {

    @NotNull(message = "课件ID不能为空")
    private Long coursewareId;

    @NotNull(message = "学习时长不能为空")
    @Min(value = 0, message = "学习时长不能为负数")
    private Long duration;

    @NotNull(message = "进度不能为空")
    @Min(value = 0, message = "进度不能小于0")
    @Max(value = 100, message = "进度不能大于100")
    private Integer progress;

    /**
     * videoPosition and planId have no constraints, so either may arrive null.
     */
    private Long videoPosition;

    @NotNull(message = "学习来源不能为空")
    private LearningSource source;

    private Long planId;
}
