/*
 * Unit tests for the demand-to-plan converter, each building a TrainingDemand by hand and checking
 * the AnnualPlan it gets back. They cover a full field-by-field mapping, null input, a missing
 * estimated date, month formatting at both ends of a year, and that every demand status yields the
 * same not-started plan. No fixtures or shared state are used, since each test creates its own
 * demand.
 */
package com.dradatro.training.module.training.converter;

import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.enums.PlanSourceType;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;
import com.dradatro.training.module.training.entity.AnnualPlan;
import com.dradatro.training.module.training.entity.TrainingDemand;

import java.time.LocalDate;

import static org.assertj.core.api.Assertions.assertThat;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("DemandToAnnualPlanConverter 测试")
class DemandToAnnualPlanConverterTest {

    @Test
    @DisplayName("正常映射：全部字段应正确转换")
    void convert_NormalDemand_MapsAllFields() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(100L);
        demand.setTitle("Java 进阶培训需求");
        demand.setTrainingForm(TrainingForm.HYBRID);
        demand.setPurpose("提升团队 Java 开发能力");
        // A mid-month date checks that only the year and month survive: 2026-06-15 is expected
        // below as "2026-06".
        demand.setEstimatedTime(LocalDate.of(2026, 6, 15));
        demand.setTraineeCount(30);
        demand.setSessionCount(5);
        demand.setDepartmentId(10L);

        AnnualPlan plan = DemandToAnnualPlanConverter.convert(demand);

        assertThat(plan).isNotNull();
        assertThat(plan.getTrainingTheme()).isEqualTo("Java 进阶培训需求");
        assertThat(plan.getTrainingForm()).isEqualTo(TrainingForm.HYBRID);
        assertThat(plan.getPurpose()).isEqualTo("提升团队 Java 开发能力");
        assertThat(plan.getTrainingYearMonth()).isEqualTo("2026-06");
        assertThat(plan.getTraineeCount()).isEqualTo(30);
        assertThat(plan.getSessionCount()).isEqualTo(5);
        assertThat(plan.getExecuteDepartmentId()).isEqualTo(10L);
        // Source type and status are fixed by the converter, while the source id must equal the
        // demand's id of 100.
        assertThat(plan.getSourceType()).isEqualTo(PlanSourceType.FROM_DEMAND);
        assertThat(plan.getSourceDemandId()).isEqualTo(100L);
        assertThat(plan.getStatus()).isEqualTo(PlanStatus.NOT_STARTED);
    }

    @Test
    @DisplayName("空输入应返回 null")
    void convert_NullInput_ReturnsNull() {
        // Null in must give null out, not an exception.
        assertThat(DemandToAnnualPlanConverter.convert(null)).isNull();
    }

    @Test
    @DisplayName("预计培训时间为 null 时，trainingYearMonth 应为 null")
    void convert_NullEstimatedTime_YearMonthIsNull() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(101L);
        demand.setTitle("无时间需求");
        demand.setTrainingForm(TrainingForm.ONLINE);
        demand.setPurpose("测试");
        // Set explicitly so the test does not depend on the demand's default for this field.
        demand.setEstimatedTime(null);
        demand.setTraineeCount(10);
        demand.setSessionCount(1);
        demand.setDepartmentId(1L);

        AnnualPlan plan = DemandToAnnualPlanConverter.convert(demand);

        assertThat(plan).isNotNull();
        // The other mapped fields are still filled, so a null date affects only the year-month.
        assertThat(plan.getTrainingYearMonth()).isNull();
        assertThat(plan.getTrainingTheme()).isEqualTo("无时间需求");
        assertThat(plan.getSourceDemandId()).isEqualTo(101L);
    }

    @Test
    @DisplayName("不同日期的预计培训时间应正确格式化为 yyyy-MM")
    void convert_VariousEstimatedTimes_FormatsCorrectly() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(102L);
        demand.setTitle("测试");
        demand.setTrainingForm(TrainingForm.OFFLINE);
        demand.setPurpose("测试");
        demand.setTraineeCount(1);
        demand.setSessionCount(1);
        demand.setDepartmentId(1L);

        // January 1 checks the zero-padded month, giving "2025-01".
        demand.setEstimatedTime(LocalDate.of(2025, 1, 1));
        // The same demand is reused, and each convert call builds a fresh plan, so earlier results
        // do not leak into later checks.
        assertThat(DemandToAnnualPlanConverter.convert(demand).getTrainingYearMonth())
                .isEqualTo("2025-01");

        // December 31 checks that the last day of the year still maps to its own month, "2026-12".
        demand.setEstimatedTime(LocalDate.of(2026, 12, 31));
        assertThat(DemandToAnnualPlanConverter.convert(demand).getTrainingYearMonth())
                .isEqualTo("2026-12");
    }

    @Test
    @DisplayName("需求状态不应影响转换结果")
    void convert_DifferentStatuses_MapsSameFields() {
        TrainingDemand demand = new TrainingDemand();
        demand.setId(103L);
        demand.setTitle("状态测试");
        demand.setTrainingForm(TrainingForm.ONLINE);
        demand.setPurpose("测试");
        demand.setEstimatedTime(LocalDate.of(2026, 3, 1));
        demand.setTraineeCount(5);
        demand.setSessionCount(1);
        demand.setDepartmentId(2L);

        // Loops over every DemandStatus value on one demand, converting it each time.
        for (DemandStatus status : DemandStatus.values()) {
            demand.setStatus(status);
            AnnualPlan plan = DemandToAnnualPlanConverter.convert(demand);
            assertThat(plan.getTrainingTheme()).isEqualTo("状态测试");
            // The plan status stays not started for each demand status, because the converter
            // never reads the demand's status.
            assertThat(plan.getStatus()).isEqualTo(PlanStatus.NOT_STARTED);
        }
    }
}
