/*
 * Checks that TrainingDemand extends BaseEntity, is mapped to tr_training_demand, returns every
 * value set through its setters, and lets its enum fields hold null.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.enums.TrainingForm;

import java.time.LocalDate;
import java.time.LocalDateTime;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("TrainingDemand 实体测试")
class TrainingDemandTest {

    @Test
    @DisplayName("应继承 BaseEntity")
    void inheritance_ShouldExtendBaseEntity() {
        // This passes when TrainingDemand is BaseEntity or a subclass of it.
        assertThat(BaseEntity.class).isAssignableFrom(TrainingDemand.class);
    }

    @Test
    @DisplayName("应有 @TableName(\"tr_training_demand\") 注解")
    void tableName_ShouldMatch() {
        // A null result means the annotation is missing or not kept at runtime; the isNotNull
        // check reports that before value() is read.
        TableName annotation = TrainingDemand.class.getAnnotation(TableName.class);
        assertThat(annotation).isNotNull();
        assertThat(annotation.value()).isEqualTo("tr_training_demand");
    }

    @Test
    @DisplayName("字段赋值与读取应正常")
    void fields_ShouldWorkWithLombok() {
        TrainingDemand demand = new TrainingDemand();
        demand.setTitle("Java 进阶培训");
        demand.setTrainingForm(TrainingForm.ONLINE);
        demand.setPurpose("提升团队 Java 开发能力");
        // LocalDate compares by value, so a fresh LocalDate.of(2026, 6, 15) in the assertion
        // matches the stored instance.
        demand.setEstimatedTime(LocalDate.of(2026, 6, 15));
        demand.setTraineeCount(30);
        demand.setSessionCount(5);
        demand.setDepartmentId(1L);
        demand.setApplicantId(2L);
        // A DRAFT status alongside reviewer fields shows that the entity does not tie status to
        // review data; each setter stores its value on its own.
        demand.setStatus(DemandStatus.DRAFT);
        demand.setReviewerId(3L);
        demand.setReviewTime(LocalDateTime.of(2026, 5, 9, 10, 0));
        demand.setReviewRemark("预算不足");
        demand.setCreatorId(2L);

        assertThat(demand.getTitle()).isEqualTo("Java 进阶培训");
        assertThat(demand.getTrainingForm()).isEqualTo(TrainingForm.ONLINE);
        assertThat(demand.getPurpose()).isEqualTo("提升团队 Java 开发能力");
        assertThat(demand.getEstimatedTime()).isEqualTo(LocalDate.of(2026, 6, 15));
        assertThat(demand.getTraineeCount()).isEqualTo(30);
        assertThat(demand.getSessionCount()).isEqualTo(5);
        assertThat(demand.getDepartmentId()).isEqualTo(1L);
        assertThat(demand.getApplicantId()).isEqualTo(2L);
        assertThat(demand.getStatus()).isEqualTo(DemandStatus.DRAFT);
        assertThat(demand.getReviewerId()).isEqualTo(3L);
        // LocalDateTime equality also compares values, down to the nanosecond, so both sides must
        // be built from the same components.
        assertThat(demand.getReviewTime()).isEqualTo(LocalDateTime.of(2026, 5, 9, 10, 0));
        assertThat(demand.getReviewRemark()).isEqualTo("预算不足");
        assertThat(demand.getCreatorId()).isEqualTo(2L);
    }

    @Test
    @DisplayName("枚举字段应支持 null")
    void enumFields_ShouldAllowNull() {
        // Passing null to the enum setters must not throw, and the getters must return null
        // afterwards, because the entity applies no default values.
        TrainingDemand demand = new TrainingDemand();
        demand.setTrainingForm(null);
        demand.setStatus(null);

        assertThat(demand.getTrainingForm()).isNull();
        assertThat(demand.getStatus()).isNull();
    }
}
