/*
 * Maps one row of the MyBatis-Plus table tr_annual_plan to a yearly training plan. The plan holds
 * its theme, form, counts, executing department, the people involved, a status and where the plan
 * came from. Lombok generates the accessors, and equals and hashCode also compare the fields
 * inherited from BaseEntity.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.PlanSourceType;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 年度培训计划实体。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_annual_plan")
public class AnnualPlan extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String planName;

    private Integer planYear;

    private String trainingTheme;

    private TrainingForm trainingForm;

    private String purpose;

    /**
     * Kept as text, not a date type; the test writes it as year and month, "2026-06".
     */
    private String trainingYearMonth;

    private Integer traineeCount;

    private Integer sessionCount;

    private Long executeDepartmentId;

    private Long responsiblePersonId;

    /**
     * Executor ids are kept as one comma-separated string rather than a list, e.g. "3,4,5".
     */
    private String executorIds;

    private PlanStatus status;

    private PlanSourceType sourceType;

    /**
     * Set together with source type FROM_DEMAND.
     */
    private Long sourceDemandId;

    private Long creatorId;
}
