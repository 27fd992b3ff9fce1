/*
 * Verifies TrainingForm's three code lookups, null for unknown codes, the constant count, and each
 * code and description.
 */
package com.dradatro.training.common.enums;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("TrainingForm 枚举测试")
class TrainingFormTest {

    /**
     * Codes 0, 1 and 2 get one test each, in declaration order.
     */
    @Test
    @DisplayName("of(0) 应返回 ONLINE")
    void of_OnlineCode_ReturnsOnline() {
        assertThat(TrainingForm.of(0)).isEqualTo(TrainingForm.ONLINE);
    }

    @Test
    @DisplayName("of(1) 应返回 OFFLINE")
    void of_OfflineCode_ReturnsOffline() {
        assertThat(TrainingForm.of(1)).isEqualTo(TrainingForm.OFFLINE);
    }

    @Test
    @DisplayName("of(2) 应返回 HYBRID")
    void of_HybridCode_ReturnsHybrid() {
        assertThat(TrainingForm.of(2)).isEqualTo(TrainingForm.HYBRID);
    }

    /**
     * A distant code and a negative one both fall outside 0–2 and must give null.
     */
    @Test
    @DisplayName("of(非法值) 应返回 null")
    void of_InvalidCode_ReturnsNull() {
        assertThat(TrainingForm.of(99)).isNull();
        assertThat(TrainingForm.of(-1)).isNull();
    }

    /**
     * Adding or dropping a form changes this count and fails the test.
     */
    @Test
    @DisplayName("枚举值数量应为 3")
    void values_CountShouldBeThree() {
        assertThat(TrainingForm.values()).hasSize(3);
    }

    /**
     * Codes are the persisted values and descriptions the serialized text, so both are pinned
     * here.
     */
    @Test
    @DisplayName("code 与 desc 应正确")
    void fields_ShouldMatchDefinition() {
        assertThat(TrainingForm.ONLINE.getCode()).isEqualTo(0);
        assertThat(TrainingForm.ONLINE.getDesc()).isEqualTo("线上");
        assertThat(TrainingForm.OFFLINE.getCode()).isEqualTo(1);
        assertThat(TrainingForm.OFFLINE.getDesc()).isEqualTo("线下");
        assertThat(TrainingForm.HYBRID.getCode()).isEqualTo(2);
        assertThat(TrainingForm.HYBRID.getDesc()).isEqualTo("混合");
    }
}
