/*
 * Checks that PlanSourceType's two codes resolve to their constants, that other codes give null,
 * and that codes and descriptions stay fixed.
 */
package com.dradatro.training.common.enums;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("PlanSourceType 枚举测试")
class PlanSourceTypeTest {

    @Test
    @DisplayName("of(0) 应返回 MANUAL")
    void of_ManualCode_ReturnsManual() {
        assertThat(PlanSourceType.of(0)).isEqualTo(PlanSourceType.MANUAL);
    }

    @Test
    @DisplayName("of(1) 应返回 FROM_DEMAND")
    void of_FromDemandCode_ReturnsFromDemand() {
        assertThat(PlanSourceType.of(1)).isEqualTo(PlanSourceType.FROM_DEMAND);
    }

    /**
     * Code 2 is the first unused value after FROM_DEMAND, tested alongside a negative and a
     * distant code.
     */
    @Test
    @DisplayName("of(非法值) 应返回 null")
    void of_InvalidCode_ReturnsNull() {
        assertThat(PlanSourceType.of(99)).isNull();
        assertThat(PlanSourceType.of(-1)).isNull();
        assertThat(PlanSourceType.of(2)).isNull();
    }

    /**
     * A third source type would fail this count.
     */
    @Test
    @DisplayName("枚举值数量应为 2")
    void values_CountShouldBeTwo() {
        assertThat(PlanSourceType.values()).hasSize(2);
    }

    /**
     * Both codes and both descriptions are asserted, matching what storage and JSON output use.
     */
    @Test
    @DisplayName("code 与 desc 应正确")
    void fields_ShouldMatchDefinition() {
        assertThat(PlanSourceType.MANUAL.getCode()).isEqualTo(0);
        assertThat(PlanSourceType.MANUAL.getDesc()).isEqualTo("手工新建");
        assertThat(PlanSourceType.FROM_DEMAND.getCode()).isEqualTo(1);
        assertThat(PlanSourceType.FROM_DEMAND.getDesc()).isEqualTo("从需求生成");
    }
}
