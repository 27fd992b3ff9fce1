/*
 * Checks with reflection and AssertJ that AnnualPlan extends BaseEntity and carries the
 * tr_annual_plan table annotation. It then checks that all fifteen instance fields declared in
 * AnnualPlan read back what their Lombok setters received. The tests share no state, so they can
 * run in any order.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.PlanSourceType;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

@DisplayName("AnnualPlan 实体测试")
class AnnualPlanTest {

    @Test
    @DisplayName("应继承 BaseEntity")
    void inheritance_ShouldExtendBaseEntity() {
        // Passes only while AnnualPlan is a subtype of BaseEntity, so the inherited fields that
        // the callSuper equality relies on stay present.
        assertThat(BaseEntity.class).isAssignableFrom(AnnualPlan.class);
    }

    @Test
    @DisplayName("应有 @TableName(\"tr_annual_plan\") 注解")
    void tableName_ShouldMatch() {
        TableName annotation = AnnualPlan.class.getAnnotation(TableName.class);
        // The null check runs first, so a missing annotation fails with a readable assertion
        // rather than a NullPointerException on value().
        assertThat(annotation).isNotNull();
        assertThat(annotation.value()).isEqualTo("tr_annual_plan");
    }

    @Test
    @DisplayName("字段赋值与读取应正常")
    void fields_ShouldWorkWithLombok() {
        AnnualPlan plan = new AnnualPlan();
        plan.setPlanName("2026年度Java培训计划");
        plan.setPlanYear(2026);
        plan.setTrainingTheme("Java生态体系培训");
        plan.setTrainingForm(TrainingForm.HYBRID);
        plan.setPurpose("系统提升 Java 开发能力");
        plan.setTrainingYearMonth("2026-06");
        plan.setTraineeCount(50);
        plan.setSessionCount(10);
        plan.setExecuteDepartmentId(1L);
        plan.setResponsiblePersonId(2L);
        plan.setExecutorIds("3,4,5");
        plan.setStatus(PlanStatus.NOT_STARTED);
        // FROM_DEMAND is paired with a source demand id, as the entity's field comment describes.
        plan.setSourceType(PlanSourceType.FROM_DEMAND);
        plan.setSourceDemandId(100L);
        plan.setCreatorId(2L);

        // Each getter is compared with the literal its own setter received, so a getter bound to
        // the wrong field fails here.
        assertThat(plan.getPlanName()).isEqualTo("2026年度Java培训计划");
        assertThat(plan.getPlanYear()).isEqualTo(2026);
        assertThat(plan.getTrainingTheme()).isEqualTo("Java生态体系培训");
        assertThat(plan.getTrainingForm()).isEqualTo(TrainingForm.HYBRID);
        assertThat(plan.getPurpose()).isEqualTo("系统提升 Java 开发能力");
        assertThat(plan.getTrainingYearMonth()).isEqualTo("2026-06");
        assertThat(plan.getTraineeCount()).isEqualTo(50);
        assertThat(plan.getSessionCount()).isEqualTo(10);
        assertThat(plan.getExecuteDepartmentId()).isEqualTo(1L);
        assertThat(plan.getResponsiblePersonId()).isEqualTo(2L);
        assertThat(plan.getExecutorIds()).isEqualTo("3,4,5");
        assertThat(plan.getStatus()).isEqualTo(PlanStatus.NOT_STARTED);
        assertThat(plan.getSourceType()).isEqualTo(PlanSourceType.FROM_DEMAND);
        assertThat(plan.getSourceDemandId()).isEqualTo(100L);
        assertThat(plan.getCreatorId()).isEqualTo(2L);
    }
}
