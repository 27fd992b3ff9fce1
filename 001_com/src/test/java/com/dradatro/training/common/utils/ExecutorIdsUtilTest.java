/*
 * Specifies how ExecutorIdsUtil converts between a list of executor IDs and a comma-separated
 * string: toString joins the list and caps it at 50 entries, toList parses leniently, and a round
 * trip restores the list. Nested classes group the two directions and the round trip.
 */
package com.dradatro.training.common.utils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

@DisplayName("ExecutorIdsUtil 工具类测试")
class ExecutorIdsUtilTest {

    @Nested
    @DisplayName("toString 方法测试")
    class ToStringTest {

        /**
         * Null maps to null on the way out, unlike toList, which turns null into an empty list.
         */
        @Test
        @DisplayName("null 输入应返回 null")
        void toString_NullInput_ReturnsNull() {
            assertThat(ExecutorIdsUtil.toString(null)).isNull();
        }

        /**
         * An empty list gives an empty string, not null, so the two cases stay distinguishable.
         */
        @Test
        @DisplayName("空列表应返回空字符串")
        void toString_EmptyList_ReturnsEmptyString() {
            assertThat(ExecutorIdsUtil.toString(Collections.emptyList())).isEmpty();
        }

        @Test
        @DisplayName("单元素列表应返回单数字字符串")
        void toString_SingleElement_ReturnsSingleId() {
            assertThat(ExecutorIdsUtil.toString(List.of(1L))).isEqualTo("1");
        }

        /**
         * No spaces go around commas: [1, 2, 3] must become exactly 1,2,3.
         */
        @Test
        @DisplayName("多元素列表应返回逗号分隔字符串")
        void toString_MultipleElements_ReturnsCommaSeparated() {
            assertThat(ExecutorIdsUtil.toString(List.of(1L, 2L, 3L))).isEqualTo("1,2,3");
        }

        /**
         * Builds IDs 1 to 51, one past the limit, and expects the message to state the cap of 50.
         */
        @Test
        @DisplayName("超过50个元素应抛出 IllegalArgumentException")
        void toString_OverMaxSize_ThrowsException() {
            List<Long> ids = new ArrayList<>();
            for (long i = 1; i <= 51; i++) {
                ids.add(i);
            }
            assertThatThrownBy(() -> ExecutorIdsUtil.toString(ids))
                .isInstanceOf(IllegalArgumentException.class)
                .hasMessageContaining("不能超过 50 个");
        }

        /**
         * The boundary itself is allowed: 50 IDs join into a string that splits back into 50
         * parts.
         */
        @Test
        @DisplayName("恰好50个元素应正常返回")
        void toString_ExactlyMaxSize_ReturnsString() {
            List<Long> ids = new ArrayList<>();
            for (long i = 1; i <= 50; i++) {
                ids.add(i);
            }
            String result = ExecutorIdsUtil.toString(ids);
            assertThat(result).isNotNull();
            assertThat(result.split(",")).hasSize(50);
        }
    }

    @Nested
    @DisplayName("toList 方法测试")
    class ToListTest {

        /**
         * Null, empty and whitespace-only input all give an empty list rather than null, so
         * callers can iterate the result without a check.
         */
        @Test
        @DisplayName("null 输入应返回空列表")
        void toList_NullInput_ReturnsEmptyList() {
            assertThat(ExecutorIdsUtil.toList(null)).isEmpty();
        }

        @Test
        @DisplayName("空字符串应返回空列表")
        void toList_EmptyString_ReturnsEmptyList() {
            assertThat(ExecutorIdsUtil.toList("")).isEmpty();
        }

        @Test
        @DisplayName("空白字符串应返回空列表")
        void toList_BlankString_ReturnsEmptyList() {
            assertThat(ExecutorIdsUtil.toList("   ")).isEmpty();
        }

        @Test
        @DisplayName("单元素字符串应返回单元素列表")
        void toList_SingleElement_ReturnsSingleId() {
            assertThat(ExecutorIdsUtil.toList("1")).containsExactly(1L);
        }

        @Test
        @DisplayName("多元素字符串应返回对应列表")
        void toList_MultipleElements_ReturnsIdList() {
            assertThat(ExecutorIdsUtil.toList("1,2,3")).containsExactly(1L, 2L, 3L);
        }

        /**
         * Each piece is trimmed before parsing, so " 1 , 2 , 3 " still yields 1, 2, 3.
         */
        @Test
        @DisplayName("含空格的字符串应去除空格后解析")
        void toList_StringWithSpaces_ReturnsTrimmedList() {
            assertThat(ExecutorIdsUtil.toList(" 1 , 2 , 3 ")).containsExactly(1L, 2L, 3L);
            assertThat(ExecutorIdsUtil.toList("1, 2,3")).containsExactly(1L, 2L, 3L);
        }

        /**
         * Empty pieces are skipped rather than failing: 1,,3 gives [1, 3], and leading or trailing
         * commas drop out.
         */
        @Test
        @DisplayName("含空片段的字符串应忽略空片段")
        void toList_StringWithEmptyParts_ReturnsFilteredList() {
            assertThat(ExecutorIdsUtil.toList("1,,3")).containsExactly(1L, 3L);
            assertThat(ExecutorIdsUtil.toList(",1,2,")).containsExactly(1L, 2L);
        }
    }

    @Nested
    @DisplayName("双向转换一致性测试")
    class RoundTripTest {

        /**
         * [10, 20, 30] becomes 10,20,30 and parses back to an equal list, so order is kept.
         */
        @Test
        @DisplayName("toList(toString(x)) 应还原原始列表")
        void roundTrip_ListToStringToList_ReturnsOriginal() {
            List<Long> original = List.of(10L, 20L, 30L);
            String str = ExecutorIdsUtil.toString(original);
            List<Long> restored = ExecutorIdsUtil.toList(str);
            assertThat(restored).isEqualTo(original);
        }
    }
}
