/*
 * Unit tests for the monthly training plan DTO, its query DTO and its VO, run without a Spring
 * context or a validator. Each test either builds an object with its no-arg constructor, fills it
 * through setters and reads the values back, or inspects field annotations by reflection. The
 * tests share no state and need no particular order. The annotation checks confirm only that
 * constraints are declared on the fields; they never run validation.
 */
package com.dradatro.training.module.training.dto;

import com.dradatro.training.common.base.PageQuery;
import com.dradatro.training.module.training.vo.MonthlyPlanVO;

import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.List;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/**
 * 月度培训计划 DTO/VO 单元测试
 */
@DisplayName("MonthlyPlan DTO/VO 测试")
class MonthlyPlanDtoVoTest {

    @Test
    @DisplayName("MonthlyPlanDTO 字段赋值应正常")
    void dto_FieldsShouldWork() {
        // The setters are Lombok-style accessors, so each getter is expected to return exactly the
        // value set here.
        MonthlyPlanDTO dto = new MonthlyPlanDTO();
        dto.setId(1L);
        dto.setPlanName("6月Java培训");
        dto.setPlanMonth("2026-06");
        dto.setTrainingTheme("Java进阶");
        dto.setTrainingForm(1);
        dto.setPurpose("提升能力");
        dto.setTrainingYearMonth("2026-06");
        dto.setTraineeCount(20);
        dto.setSessionCount(3);
        dto.setExecuteDepartmentId(1L);
        dto.setResponsiblePersonId(2L);
        dto.setExecutorIds(List.of(3L));

        // isEqualTo compares boxed values with equals, so 1L matches only if getId() returns a
        // Long, not an Integer.
        assertThat(dto.getId()).isEqualTo(1L);
        assertThat(dto.getPlanName()).isEqualTo("6月Java培训");
        assertThat(dto.getPlanMonth()).isEqualTo("2026-06");
        assertThat(dto.getTrainingForm()).isEqualTo(1);
        assertThat(dto.getTraineeCount()).isEqualTo(20);
        assertThat(dto.getSessionCount()).isEqualTo(3);
    }

    @Test
    @DisplayName("MonthlyPlanDTO 应有 Jakarta Validation 注解")
    void dto_ShouldHaveValidationAnnotations() throws NoSuchFieldException {
        // getDeclaredField throws NoSuchFieldException if a field is renamed, failing the test
        // through the throws clause rather than through an assertion.
        assertThat(MonthlyPlanDTO.class.getDeclaredField("planName")
                .getAnnotation(NotBlank.class)).isNotNull();
        assertThat(MonthlyPlanDTO.class.getDeclaredField("planMonth")
                .getAnnotation(NotBlank.class)).isNotNull();
        // Min.value() returns a long, hence the expected 1L. If the annotation were absent,
        // getAnnotation would return null and the call would fail with a NullPointerException.
        assertThat(MonthlyPlanDTO.class.getDeclaredField("traineeCount")
                .getAnnotation(Min.class).value()).isEqualTo(1L);
        // @NotEmpty on the list means a plan must name at least one executor once validated.
        assertThat(MonthlyPlanDTO.class.getDeclaredField("executorIds")
                .getAnnotation(NotEmpty.class)).isNotNull();
    }

    @Test
    @DisplayName("MonthlyPlanQueryDTO 应继承 PageQuery")
    void queryDto_ShouldExtendPageQuery() {
        // The receiver is the supertype, so this passes when the query DTO is PageQuery or any
        // subclass of it.
        assertThat(PageQuery.class).isAssignableFrom(MonthlyPlanQueryDTO.class);
    }

    @Test
    @DisplayName("MonthlyPlanQueryDTO 字段赋值应正常")
    void queryDto_FieldsShouldWork() {
        MonthlyPlanQueryDTO dto = new MonthlyPlanQueryDTO();
        dto.setPlanMonth("2026-06");
        dto.setStatus(1);
        dto.setDepartmentId(2L);
        dto.setKeyword("Java");

        assertThat(dto.getPlanMonth()).isEqualTo("2026-06");
        assertThat(dto.getStatus()).isEqualTo(1);
        assertThat(dto.getDepartmentId()).isEqualTo(2L);
        assertThat(dto.getKeyword()).isEqualTo("Java");
    }

    @Test
    @DisplayName("MonthlyPlanVO 字段赋值应正常")
    void vo_FieldsShouldWork() {
        // The VO carries display names such as the status name next to the ids.
        MonthlyPlanVO vo = new MonthlyPlanVO();
        vo.setId(1L);
        vo.setPlanMonth("2026-06");
        vo.setResponsiblePersonName("张三");
        vo.setDepartmentName("技术部");
        vo.setStatusName("未开始");

        assertThat(vo.getPlanMonth()).isEqualTo("2026-06");
        assertThat(vo.getResponsiblePersonName()).isEqualTo("张三");
        assertThat(vo.getDepartmentName()).isEqualTo("技术部");
        assertThat(vo.getStatusName()).isEqualTo("未开始");
    }
}
