/*
 * Holds the fields of one monthly training plan, with Lombok generating the accessors and equality
 * methods. When the object is validated, Jakarta Validation rejects blank text, null numbers and
 * IDs, counts below 1 and an empty executor list.
 */
package com.dradatro.training.module.training.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class MonthlyPlanDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Has no constraint, so validation passes whether or not an ID is set.
     */
    private Long id;

    @NotBlank(message = "计划名称不能为空")
    private String planName;

    /**
     * Both month fields are only checked for non-blank text, so any non-empty string passes
     * without a date-format check.
     */
    @NotBlank(message = "计划月份不能为空")
    private String planMonth;

    @NotBlank(message = "培训主题不能为空")
    private String trainingTheme;

    @NotNull(message = "培训形式不能为空")
    private Integer trainingForm;

    @NotBlank(message = "培训目的不能为空")
    private String purpose;

    @NotBlank(message = "培训年月不能为空")
    private String trainingYearMonth;

    @NotNull(message = "培训人数不能为空")
    @Min(value = 1, message = "培训人数至少为 1")
    private Integer traineeCount;

    @NotNull(message = "培训场次不能为空")
    @Min(value = 1, message = "培训场次至少为 1")
    private Integer sessionCount;

    @NotNull(message = "执行部门不能为空")
    private Long executeDepartmentId;

    @NotNull(message = "负责人不能为空")
    private Long responsiblePersonId;

    @NotEmpty(message = "执行人不能为空")
    private List<Long> executorIds;
}
