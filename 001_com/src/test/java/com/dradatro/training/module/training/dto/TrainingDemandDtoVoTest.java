/*
 * Unit tests for the training demand DTO, its query DTO and its VO, run without a validator or an
 * application context. Setter/getter round trips check that accessors store and return values
 * unchanged. Reflection checks confirm that each required DTO field carries its Jakarta constraint
 * annotation. Each test creates its own objects, so the tests share no state and can run in any
 * order.
 */
package com.dradatro.training.module.training.dto;

import com.dradatro.training.common.base.PageQuery;
import com.dradatro.training.module.training.vo.TrainingDemandVO;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.time.LocalDate;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * 培训需求 DTO/VO 单元测试
 */
@DisplayName("TrainingDemand DTO/VO 测试")
class TrainingDemandDtoVoTest {

    @Test
    @DisplayName("TrainingDemandDTO 字段赋值应正常")
    void dto_FieldsShouldWork() {
        TrainingDemandDTO dto = new TrainingDemandDTO();
        dto.setId(1L);
        dto.setTitle("Java 进阶培训");
        // Zero is set on purpose. trainingForm has only @NotNull and no @Min, so 0 is an allowed
        // value and isZero checks it survives the round trip.
        dto.setTrainingForm(0);
        dto.setPurpose("提升能力");
        // LocalDate compares by value, so a fresh LocalDate.of with the same date equals the
        // stored one.
        dto.setEstimatedTime(LocalDate.of(2026, 6, 15));
        dto.setTraineeCount(30);
        dto.setSessionCount(5);

        assertThat(dto.getId()).isEqualTo(1L);
        assertThat(dto.getTitle()).isEqualTo("Java 进阶培训");
        assertThat(dto.getTrainingForm()).isZero();
        assertThat(dto.getPurpose()).isEqualTo("提升能力");
        assertThat(dto.getEstimatedTime()).isEqualTo(LocalDate.of(2026, 6, 15));
        assertThat(dto.getTraineeCount()).isEqualTo(30);
        assertThat(dto.getSessionCount()).isEqualTo(5);
    }

    @Test
    @DisplayName("TrainingDemandDTO 应有 Jakarta Validation 注解")
    void dto_ShouldHaveValidationAnnotations() throws NoSuchFieldException {
        assertThat(TrainingDemandDTO.class.getDeclaredField("title")
                .getAnnotation(NotBlank.class)).isNotNull();
        assertThat(TrainingDemandDTO.class.getDeclaredField("trainingForm")
                .getAnnotation(NotNull.class)).isNotNull();
        assertThat(TrainingDemandDTO.class.getDeclaredField("purpose")
                .getAnnotation(NotBlank.class)).isNotNull();
        assertThat(TrainingDemandDTO.class.getDeclaredField("estimatedTime")
                .getAnnotation(NotNull.class)).isNotNull();
        // traineeCount is checked for both @NotNull and @Min(1). Under Bean Validation, @Min
        // treats null as valid, so without @NotNull a missing count would pass. With both present,
        // null fails and 0 fails, while 1 passes.
        assertThat(TrainingDemandDTO.class.getDeclaredField("traineeCount")
                .getAnnotation(NotNull.class)).isNotNull();
        assertThat(TrainingDemandDTO.class.getDeclaredField("traineeCount")
                .getAnnotation(Min.class).value()).isEqualTo(1L);
        // sessionCount follows the same pair of rules as traineeCount: it must be present and at
        // least 1.
        assertThat(TrainingDemandDTO.class.getDeclaredField("sessionCount")
                .getAnnotation(NotNull.class)).isNotNull();
        assertThat(TrainingDemandDTO.class.getDeclaredField("sessionCount")
                .getAnnotation(Min.class).value()).isEqualTo(1L);
    }

    @Test
    @DisplayName("TrainingDemandQueryDTO 应继承 PageQuery")
    void queryDto_ShouldExtendPageQuery() {
        // The check passes only if TrainingDemandQueryDTO is PageQuery or extends it, so its
        // paging fields come from the base class.
        assertThat(PageQuery.class).isAssignableFrom(TrainingDemandQueryDTO.class);
    }

    @Test
    @DisplayName("TrainingDemandQueryDTO 字段赋值应正常")
    void queryDto_FieldsShouldWork() {
        // Unlike the monthly plan query, this DTO is filled with status, department and keyword
        // only.
        TrainingDemandQueryDTO dto = new TrainingDemandQueryDTO();
        dto.setStatus(1);
        dto.setDepartmentId(2L);
        dto.setKeyword("Java");

        assertThat(dto.getStatus()).isEqualTo(1);
        assertThat(dto.getDepartmentId()).isEqualTo(2L);
        assertThat(dto.getKeyword()).isEqualTo("Java");
    }

    @Test
    @DisplayName("TrainingDemandVO 字段赋值应正常")
    void vo_FieldsShouldWork() {
        // The VO holds numeric codes and their display texts side by side, such as trainingForm
        // with trainingFormName and status with statusName. It also carries applicant, reviewer
        // and creator ids with their names, so setting one field never fills in its partner.
        TrainingDemandVO vo = new TrainingDemandVO();
        vo.setId(1L);
        vo.setTitle("Java 进阶培训");
        vo.setTrainingForm(0);
        vo.setTrainingFormName("线上");
        vo.setPurpose("提升能力");
        vo.setDepartmentId(2L);
        vo.setDepartmentName("技术部");
        vo.setApplicantId(3L);
        vo.setApplicantName("张三");
        vo.setStatus(1);
        vo.setStatusName("已发布");
        vo.setReviewerId(4L);
        vo.setReviewerName("李四");
        vo.setReviewRemark("通过");
        vo.setCreatorId(3L);
        vo.setCreatorName("张三");

        // Only the name fields and a few ids are read back here; the round trip relies on each
        // setter writing its own field.
        assertThat(vo.getId()).isEqualTo(1L);
        assertThat(vo.getTitle()).isEqualTo("Java 进阶培训");
        assertThat(vo.getTrainingFormName()).isEqualTo("线上");
        assertThat(vo.getDepartmentName()).isEqualTo("技术部");
        assertThat(vo.getApplicantName()).isEqualTo("张三");
        assertThat(vo.getStatusName()).isEqualTo("已发布");
        assertThat(vo.getReviewerName()).isEqualTo("李四");
        assertThat(vo.getCreatorName()).isEqualTo("张三");
    }
}
