package com.dradatro.training.module.training.dto;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 年度培训计划录入参数 DTO。
 *
 * <p>校验规则：</p>
 * <ul>
 *   <li>{@code planYear} 不小于 2000，必填</li>
 *   <li>{@code trainingTheme} 不能为空</li>
 *   <li>{@code traineeCount} / {@code sessionCount} 至少为 1</li>
 *   <li>{@code executorIds} 至少包含 1 个执行人</li>
 * </ul>
 */
@Data
public class AnnualPlanDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 计划ID */
    private Long id;

    /** 计划名称 */
    @NotBlank(message = "计划名称不能为空")
    private String planName;

    /** 计划年份（不小于 2000） */
    @NotNull(message = "计划年份不能为空")
    @Min(value = 2000, message = "计划年份格式不正确")
    private Integer planYear;

    /** 培训主题 */
    @NotBlank(message = "培训主题不能为空")
    private String trainingTheme;

    /** 培训形式 */
    @NotNull(message = "培训形式不能为空")
    private Integer trainingForm;

    /** 培训目的 */
    @NotBlank(message = "培训目的不能为空")
    private String purpose;

    /** 培训年月 */
    @NotBlank(message = "培训年月不能为空")
    private String trainingYearMonth;

    /** 参训人数 */
    @NotNull(message = "培训人数不能为空")
    @Min(value = 1, message = "培训人数至少为 1")
    private Integer traineeCount;

    /** 培训场次 */
    @NotNull(message = "培训场次不能为空")
    @Min(value = 1, message = "培训场次至少为 1")
    private Integer sessionCount;

    /** 执行部门ID */
    @NotNull(message = "执行部门不能为空")
    private Long executeDepartmentId;

    /** 负责人ID */
    @NotNull(message = "负责人不能为空")
    private Long responsiblePersonId;

    /** 执行人ID列表（至少一个） */
    @NotEmpty(message = "执行人不能为空")
    private List<Long> executorIds;
}
