/*
 * Carries one plan year, one responsible person and one shared executor list to be applied to
 * every demand ID in the list. The optional name prefix is the only field without a constraint.
 */
package com.dradatro.training.module.training.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
 * 批量生成年度计划请求
 */
@Data
public class BatchGenerateAnnualPlanDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    @NotEmpty(message = "需求ID列表不能为空")
    private List<Long> demandIds;

    private String planNamePrefix;

    @NotNull(message = "计划年份不能为空")
    @Min(value = 2000, message = "计划年份格式不正确")
    private Integer planYear;

    @NotNull(message = "负责人不能为空")
    private Long responsiblePersonId;

    @NotEmpty(message = "执行人不能为空")
    private List<Long> executorIds;
}
