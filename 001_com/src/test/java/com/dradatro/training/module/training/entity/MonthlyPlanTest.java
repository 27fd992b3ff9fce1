/*
 * Checks that MonthlyPlan extends BaseEntity, carries @TableName with the value tr_monthly_plan,
 * and hands back each value given to its setters unchanged.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("MonthlyPlan 实体测试")
class MonthlyPlanTest {

    @Test
    @DisplayName("应继承 BaseEntity")
    void inheritance_ShouldExtendBaseEntity() {
        // The receiver is BaseEntity, so this passes when MonthlyPlan is BaseEntity itself or a
        // subclass of it.
        assertThat(BaseEntity.class).isAssignableFrom(MonthlyPlan.class);
    }

    @Test
    @DisplayName("应有 @TableName(\"tr_monthly_plan\") 注解")
    void tableName_ShouldMatch() {
        // getAnnotation returns null when the annotation is absent or not kept at runtime; the
        // isNotNull assertion fails first, so value() is never called on null.
        TableName annotation = MonthlyPlan.class.getAnnotation(TableName.class);
        assertThat(annotation).isNotNull();
        assertThat(annotation.value()).isEqualTo("tr_monthly_plan");
    }

    @Test
    @DisplayName("字段赋值与读取应正常")
    void fields_ShouldWorkWithLombok() {
        MonthlyPlan plan = new MonthlyPlan();
        plan.setPlanName("6月Java进阶培训");
        // planMonth and trainingYearMonth are plain strings; the test checks only the round trip,
        // not the year-month format.
        plan.setPlanMonth("2026-06");
        plan.setTrainingTheme("Java 进阶专题");
        plan.setTrainingForm(TrainingForm.OFFLINE);
        plan.setPurpose("提升团队实战能力");
        plan.setTrainingYearMonth("2026-06");
        plan.setTraineeCount(20);
        plan.setSessionCount(3);
        plan.setExecuteDepartmentId(1L);
        plan.setResponsiblePersonId(2L);
        // Executor IDs are stored as one comma-separated string, and the assertion compares the
        // whole string without splitting it.
        plan.setExecutorIds("3,4");
        plan.setStatus(PlanStatus.IN_PROGRESS);
        plan.setCreatorId(2L);

        assertThat(plan.getPlanName()).isEqualTo("6月Java进阶培训");
        assertThat(plan.getPlanMonth()).isEqualTo("2026-06");
        assertThat(plan.getTrainingTheme()).isEqualTo("Java 进阶专题");
        assertThat(plan.getTrainingForm()).isEqualTo(TrainingForm.OFFLINE);
        assertThat(plan.getPurpose()).isEqualTo("提升团队实战能力");
        assertThat(plan.getTrainingYearMonth()).isEqualTo("2026-06");
        assertThat(plan.getTraineeCount()).isEqualTo(20);
        assertThat(plan.getSessionCount()).isEqualTo(3);
        assertThat(plan.getExecuteDepartmentId()).isEqualTo(1L);
        assertThat(plan.getResponsiblePersonId()).isEqualTo(2L);
        assertThat(plan.getExecutorIds()).isEqualTo("3,4");
        assertThat(plan.getStatus()).isEqualTo(PlanStatus.IN_PROGRESS);
        assertThat(plan.getCreatorId()).isEqualTo(2L);
    }
}
