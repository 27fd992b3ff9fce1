/*
 * Pins DemandStatus's code-to-constant lookup, its null result for unknown codes, its size, and
 * each code and description, so any renumbering or relabelling fails here.
 */
package com.dradatro.training.common.enums;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

@DisplayName("DemandStatus 枚举测试")
class DemandStatusTest {

    /**
     * Each of the five codes gets its own test, so a failure names the constant whose code moved.
     */
    @Test
    @DisplayName("of(0) 应返回 DRAFT")
    void of_DraftCode_ReturnsDraft() {
        assertThat(DemandStatus.of(0)).isEqualTo(DemandStatus.DRAFT);
    }

    @Test
    @DisplayName("of(1) 应返回 PUBLISHED")
    void of_PublishedCode_ReturnsPublished() {
        assertThat(DemandStatus.of(1)).isEqualTo(DemandStatus.PUBLISHED);
    }

    @Test
    @DisplayName("of(2) 应返回 UNDER_REVIEW")
    void of_UnderReviewCode_ReturnsUnderReview() {
        assertThat(DemandStatus.of(2)).isEqualTo(DemandStatus.UNDER_REVIEW);
    }

    @Test
    @DisplayName("of(3) 应返回 APPROVED")
    void of_ApprovedCode_ReturnsApproved() {
        assertThat(DemandStatus.of(3)).isEqualTo(DemandStatus.APPROVED);
    }

    @Test
    @DisplayName("of(4) 应返回 REJECTED")
    void of_RejectedCode_ReturnsRejected() {
        assertThat(DemandStatus.of(4)).isEqualTo(DemandStatus.REJECTED);
    }

    /**
     * Covers a distant code (99), a negative one (-1) and the first code past the end (5), the
     * value a sixth status would take.
     */
    @Test
    @DisplayName("of(非法值) 应返回 null")
    void of_InvalidCode_ReturnsNull() {
        assertThat(DemandStatus.of(99)).isNull();
        assertThat(DemandStatus.of(-1)).isNull();
        assertThat(DemandStatus.of(5)).isNull();
    }

    /**
     * Adding or removing a constant breaks this count, so the other tests here must be updated
     * with it.
     */
    @Test
    @DisplayName("枚举值数量应为 5")
    void values_CountShouldBeFive() {
        assertThat(DemandStatus.values()).hasSize(5);
    }

    /**
     * Asserts stored codes and descriptions together, since both belong to the persisted and
     * serialized form.
     */
    @Test
    @DisplayName("code 与 desc 应正确")
    void fields_ShouldMatchDefinition() {
        assertThat(DemandStatus.DRAFT.getCode()).isEqualTo(0);
        assertThat(DemandStatus.DRAFT.getDesc()).isEqualTo("草稿");
        assertThat(DemandStatus.PUBLISHED.getCode()).isEqualTo(1);
        assertThat(DemandStatus.PUBLISHED.getDesc()).isEqualTo("已发布");
        assertThat(DemandStatus.UNDER_REVIEW.getCode()).isEqualTo(2);
        assertThat(DemandStatus.UNDER_REVIEW.getDesc()).isEqualTo("审批中");
        assertThat(DemandStatus.APPROVED.getCode()).isEqualTo(3);
        assertThat(DemandStatus.APPROVED.getDesc()).isEqualTo("已通过");
        assertThat(DemandStatus.REJECTED.getCode()).isEqualTo(4);
        assertThat(DemandStatus.REJECTED.getDesc()).isEqualTo("已驳回");
    }
}
