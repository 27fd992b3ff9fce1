/*
 * Builds a new annual plan from a training demand, or returns null for null input. Fields are
 * copied across, the estimated date shrinks to a year-month string, and the plan is stamped as
 * demand-sourced, linked by the demand id, and set to not started.
 */
package com.dradatro.training.module.training.converter;

import com.dradatro.training.common.enums.PlanSourceType;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.module.training.entity.AnnualPlan;
import com.dradatro.training.module.training.entity.TrainingDemand;

import java.time.format.DateTimeFormatter;

/**
 * 需求 -> 年度计划 字段映射转换器
 */
public final class DemandToAnnualPlanConverter {

    /**
     * Drops the day, so 2026-06-15 becomes "2026-06".
     */
    private static final DateTimeFormatter YEAR_MONTH_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM");

    private DemandToAnnualPlanConverter() {
    }

    /**
     * 将培训需求映射为年度计划实体。
     *
     * @param demand 源培训需求
     * @return 映射后的年度计划实体，入参为空时返回 null
     */
    public static AnnualPlan convert(TrainingDemand demand) {
        if (demand == null) {
            return null;
        }

        AnnualPlan plan = new AnnualPlan();
        plan.setTrainingTheme(demand.getTitle());
        plan.setTrainingForm(demand.getTrainingForm());
        plan.setPurpose(demand.getPurpose());

        // Without an estimated date the year-month is left unset rather than formatting null.
        if (demand.getEstimatedTime() != null) {
            plan.setTrainingYearMonth(demand.getEstimatedTime().format(YEAR_MONTH_FORMATTER));
        }

        plan.setTraineeCount(demand.getTraineeCount());
        plan.setSessionCount(demand.getSessionCount());
        plan.setExecuteDepartmentId(demand.getDepartmentId());

        // The status is fixed here and does not depend on the demand's own status.
        plan.setSourceType(PlanSourceType.FROM_DEMAND);
        plan.setSourceDemandId(demand.getId());
        plan.setStatus(PlanStatus.NOT_STARTED);

        return plan;
    }
}
