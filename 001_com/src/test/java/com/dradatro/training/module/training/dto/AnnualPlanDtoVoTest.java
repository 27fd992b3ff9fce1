/*
 * Unit tests for the annual plan request and view objects that never run a validator. Some tests
 * round-trip values through the Lombok setters and getters. Others read the Jakarta Validation
 * annotations reflectively from the declared fields, so removing or renaming a constrained field
 * breaks a test. Each test builds its own object, so no state is shared and the order in which
 * tests run does not matter.
 */
package com.dradatro.training.module.training.dto;

import static org.assertj.core.api.Assertions.assertThat;

import com.dradatro.training.common.base.PageQuery;
import com.dradatro.training.module.training.vo.AnnualPlanVO;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * 年度计划 DTO/VO 测试
 * 验证需求衔接功能的数据结构：批量生成请求、列表查询参数
 */
@DisplayName("AnnualPlan DTO/VO 测试")
class AnnualPlanDtoVoTest {

    @Test
    @DisplayName("AnnualPlanDTO 字段赋值应正常")
    void dto_FieldsShouldWork() {
        AnnualPlanDTO dto = new AnnualPlanDTO();
        dto.setId(1L);
        dto.setPlanName("2026年度Java培训");
        dto.setPlanYear(2026);
        dto.setTrainingTheme("Java生态");
        dto.setTrainingForm(2);
        dto.setPurpose("提升能力");
        dto.setTrainingYearMonth("2026-06");
        dto.setTraineeCount(50);
        dto.setSessionCount(10);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L, 4L));

        assertThat(dto.getId()).isEqualTo(1L);
        assertThat(dto.getPlanName()).isEqualTo("2026年度Java培训");
        assertThat(dto.getPlanYear()).isEqualTo(2026);
        assertThat(dto.getTrainingTheme()).isEqualTo("Java生态");
        assertThat(dto.getTrainingForm()).isEqualTo(2);
        assertThat(dto.getTrainingYearMonth()).isEqualTo("2026-06");
        // containsExactly checks both the elements and their order, so the list must come back in
        // the sequence 3, 4.
        assertThat(dto.getExecutorIds()).containsExactly(3L, 4L);
    }

    @Test
    @DisplayName("AnnualPlanDTO 应有 Jakarta Validation 注解")
    void dto_ShouldHaveValidationAnnotations() throws Exception {
        // getDeclaredField throws NoSuchFieldException when a field is renamed, and the throws
        // clause turns that into a failure. getAnnotation returns null when a constraint is
        // removed, which isNotNull catches.
        assertThat(AnnualPlanDTO.class.getDeclaredField("planName").getAnnotation(NotBlank.class)).isNotNull();
        assertThat(AnnualPlanDTO.class.getDeclaredField("planYear").getAnnotation(NotNull.class)).isNotNull();
        // Min.value() returns a long, hence 2000L here. Comparing the boxed Long with the int
        // literal 2000 would fail, because Long.equals rejects an Integer.
        assertThat(AnnualPlanDTO.class.getDeclaredField("planYear").getAnnotation(Min.class).value()).isEqualTo(2000L);
        assertThat(AnnualPlanDTO.class.getDeclaredField("executorIds").getAnnotation(NotEmpty.class)).isNotNull();
    }

    @Test
    @DisplayName("AnnualPlanQueryDTO 应继承 PageQuery")
    void queryDto_ShouldExtendPageQuery() {
        // isAssignableFrom is also true when PageQuery is reached through an intermediate
        // superclass, not only as the direct parent.
        assertThat(PageQuery.class.isAssignableFrom(AnnualPlanQueryDTO.class)).isTrue();
    }

    @Test
    @DisplayName("BatchGenerateAnnualPlanDTO 字段赋值应正常")
    void batchDto_FieldsShouldWork() {
        BatchGenerateAnnualPlanDTO dto = new BatchGenerateAnnualPlanDTO();
        dto.setDemandIds(List.of(1L, 2L));
        dto.setPlanNamePrefix("年度计划");
        dto.setPlanYear(2026);
        dto.setResponsiblePersonId(3L);
        dto.setExecutorIds(List.of(4L, 5L));

        assertThat(dto.getDemandIds()).containsExactly(1L, 2L);
        assertThat(dto.getPlanNamePrefix()).isEqualTo("年度计划");
        assertThat(dto.getPlanYear()).isEqualTo(2026);
        assertThat(dto.getResponsiblePersonId()).isEqualTo(3L);
        assertThat(dto.getExecutorIds()).containsExactly(4L, 5L);
    }

    @Test
    @DisplayName("BatchGenerateAnnualPlanDTO 应有 Jakarta Validation 注解")
    void batchDto_ShouldHaveValidationAnnotations() throws Exception {
        // Only checks that the annotations are present, so message texts can change without
        // affecting this test.
        assertThat(BatchGenerateAnnualPlanDTO.class.getDeclaredField("demandIds").getAnnotation(NotEmpty.class))
                .isNotNull();
        assertThat(BatchGenerateAnnualPlanDTO.class.getDeclaredField("planYear").getAnnotation(NotNull.class))
                .isNotNull();
        assertThat(BatchGenerateAnnualPlanDTO.class.getDeclaredField("responsiblePersonId").getAnnotation(NotNull.class))
                .isNotNull();
    }

    @Test
    @DisplayName("AnnualPlanVO 应包含来源需求相关字段")
    void vo_ShouldHaveSourceDemandFields() {
        // The values are plain setter round-trips. The test does not check that sourceTypeName
        // matches sourceType.
        AnnualPlanVO vo = new AnnualPlanVO();
        vo.setSourceDemandId(100L);
        vo.setSourceDemandTitle("Java进阶需求");
        vo.setSourceType(1);
        vo.setSourceTypeName("从需求生成");
        vo.setPlanYear(2026);

        assertThat(vo.getSourceDemandId()).isEqualTo(100L);
        assertThat(vo.getSourceDemandTitle()).isEqualTo("Java进阶需求");
        assertThat(vo.getSourceType()).isEqualTo(1);
        assertThat(vo.getSourceTypeName()).isEqualTo("从需求生成");
        assertThat(vo.getPlanYear()).isEqualTo(2026);
    }
}
