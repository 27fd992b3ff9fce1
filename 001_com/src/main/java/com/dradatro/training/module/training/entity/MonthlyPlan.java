/*
 * Maps one row of tr_monthly_plan with the same fields as the annual plan, except that planYear
 * becomes a text planMonth and there is no source type or source demand id. Lombok accessors and
 * superclass-aware equality work as they do there.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 月度培训计划实体。
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_monthly_plan")
public class MonthlyPlan extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private String planName;

    private String planMonth;

    private String trainingTheme;

    private TrainingForm trainingForm;

    private String purpose;

    private String trainingYearMonth;

    private Integer traineeCount;

    private Integer sessionCount;

    private Long executeDepartmentId;

    private Long responsiblePersonId;

    /**
     * Held as one string of ids in the same way as the annual plan's executorIds.
     */
    private String executorIds;

    private PlanStatus status;

    private Long creatorId;
}
