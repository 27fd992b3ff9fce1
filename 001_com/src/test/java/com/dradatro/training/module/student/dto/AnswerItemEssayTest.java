/*
 * Checks how the essay-review fields reviewed and reviewScore on ExamAnswerSaveRequest.AnswerItem
 * pass through Jackson. The deserialization tests read JSON arrays into a list of AnswerItem. They
 * confirm that items without those fields leave them null and that values present in the JSON bind
 * as given. The serialization tests build single items with setters and search the JSON text for
 * which keys appear. A fresh ObjectMapper is built before each test, so no mapper state carries
 * from one case to the next.
 */
package com.dradatro.training.module.student.dto;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.module.student.dto.request.ExamAnswerSaveRequest;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * AnswerItem 简答题 JSON 兼容单元测试
 *
 * <p>验证：
 * <ul>
 *   <li>旧格式（无 reviewed/reviewScore 字段）反序列化不报错，新字段为 null</li>
 *   <li>新格式（含 reviewed/reviewScore）反序列化正确</li>
 *   <li>客观题 AnswerItem 序列化时不含 reviewed/reviewScore 字段（NON_NULL 配置生效）</li>
 *   <li>简答题 AnswerItem（reviewed=false）序列化时含 reviewed 字段，不含 reviewScore</li>
 * </ul>
 *
 * <p>注意：测试中直接使用 ObjectMapper，并配置 FAIL_ON_UNKNOWN_PROPERTIES=false。
 */
@DisplayName("AnswerItem 简答题 JSON 兼容测试")
class AnswerItemEssayTest {

    private ObjectMapper objectMapper;

    @BeforeEach
    void setUp() {
        // The mapper gets no serialization inclusion setting, so the null-omission checks below
        // test whatever null handling AnswerItem declares itself.
        objectMapper = new ObjectMapper();
        // 忽略未知字段（支持旧格式）
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @Nested
    @DisplayName("反序列化兼容性")
    class DeserializationTest {

        @Test
        @DisplayName("旧格式（无 reviewed/reviewScore）反序列化不报错，新字段为 null")
        void deserializeOldFormat_newFieldsAreNull() throws Exception {
            // 旧版 AnswerItem（无简答题字段）
            String json = """
                    [{"questionId":1,"answer":"A"},{"questionId":2,"answer":"A,C"}]
                    """;

            // A collection type built from the type factory is needed, because a raw List.class
            // would turn each element into a Map instead of an AnswerItem.
            List<ExamAnswerSaveRequest.AnswerItem> items = objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructCollectionType(
                            List.class, ExamAnswerSaveRequest.AnswerItem.class));

            assertThat(items).hasSize(2);
            // 新字段应为 null
            assertThat(items.get(0).getReviewed()).isNull();
            assertThat(items.get(0).getReviewScore()).isNull();
            assertThat(items.get(1).getReviewed()).isNull();
            assertThat(items.get(1).getReviewScore()).isNull();
        }

        @Test
        @DisplayName("新格式（含 reviewed/reviewScore）正确解析")
        void deserializeNewFormat_essayFields() throws Exception {
            String json = """
                    [{"questionId":5,"answer":"高速公路救援规范...","correct":false,"score":0,"reviewed":true,"reviewScore":8}]
                    """;

            List<ExamAnswerSaveRequest.AnswerItem> items = objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructCollectionType(
                            List.class, ExamAnswerSaveRequest.AnswerItem.class));

            assertThat(items).hasSize(1);
            ExamAnswerSaveRequest.AnswerItem item = items.get(0);
            // The expected values are typed 5L and the int 8, so these equality checks hold only
            // while questionId is a Long and reviewScore is an Integer.
            assertThat(item.getQuestionId()).isEqualTo(5L);
            assertThat(item.getReviewed()).isTrue();
            assertThat(item.getReviewScore()).isEqualTo(8);
        }

        @Test
        @DisplayName("混合格式（客观题+简答题）反序列化正常")
        void deserializeMixedFormat() throws Exception {
            // The objective item has no reviewed key at all, so it stays null. The essay item's
            // explicit false and explicit null both bind as written.
            String json = """
                    [
                      {"questionId":1,"answer":"A","correct":true,"score":5},
                      {"questionId":5,"answer":"文本答案","correct":false,"score":0,"reviewed":false,"reviewScore":null}
                    ]
                    """;

            List<ExamAnswerSaveRequest.AnswerItem> items = objectMapper.readValue(json,
                    objectMapper.getTypeFactory().constructCollectionType(
                            List.class, ExamAnswerSaveRequest.AnswerItem.class));

            assertThat(items).hasSize(2);
            // 客观题：无简答题字段
            assertThat(items.get(0).getCorrect()).isTrue();
            assertThat(items.get(0).getReviewed()).isNull();
            // 简答题：待批改状态
            assertThat(items.get(1).getReviewed()).isFalse();
            assertThat(items.get(1).getReviewScore()).isNull();
        }
    }

    @Nested
    @DisplayName("序列化 NON_NULL 行为")
    class SerializationTest {

        @Test
        @DisplayName("客观题 AnswerItem（reviewed=null）序列化不含 reviewed/reviewScore 字段")
        void serializeObjectiveItem_noEssayFields() throws Exception {
            ExamAnswerSaveRequest.AnswerItem item = new ExamAnswerSaveRequest.AnswerItem();
            item.setQuestionId(1L);
            item.setAnswer("A");
            // reviewed 和 reviewScore 为 null（默认值），NON_NULL 应跳过它们

            String json = objectMapper.writeValueAsString(item);

            // These are substring checks on the raw JSON text, so a key written with a null value
            // would still contain the text reviewed and fail here.
            assertThat(json).doesNotContain("reviewed");
            assertThat(json).doesNotContain("reviewScore");
            assertThat(json).contains("\"questionId\":1");
            assertThat(json).contains("\"answer\":\"A\"");
        }

        @Test
        @DisplayName("简答题 AnswerItem（reviewed=false，reviewScore=null）序列化含 reviewed，不含 reviewScore")
        void serializeEssayItem_reviewedFalse() throws Exception {
            ExamAnswerSaveRequest.AnswerItem item = new ExamAnswerSaveRequest.AnswerItem();
            item.setQuestionId(5L);
            item.setAnswer("文本答案");
            // correct=false with score=0 gives this item the objective fields of an essay that has
            // not been scored yet.
            item.setCorrect(false);
            item.setScore(0);
            item.setReviewed(false);
            // reviewScore 为 null，NON_NULL 应跳过
            item.setReviewScore(null);

            String json = objectMapper.writeValueAsString(item);

            // The false value is non-null, so the key must survive while the null reviewScore next
            // to it is dropped.
            assertThat(json).contains("\"reviewed\":false");
            assertThat(json).doesNotContain("reviewScore");
        }

        @Test
        @DisplayName("简答题批改后（reviewed=true，reviewScore=8）序列化两个字段都存在")
        void serializeEssayItem_afterReview() throws Exception {
            ExamAnswerSaveRequest.AnswerItem item = new ExamAnswerSaveRequest.AnswerItem();
            item.setQuestionId(5L);
            item.setAnswer("文本答案");
            item.setCorrect(false);
            item.setScore(0);
            item.setReviewed(true);
            item.setReviewScore(8);

            String json = objectMapper.writeValueAsString(item);

            // Once reviewScore is non-null, both keys appear, and the score is written as the bare
            // number 8.
            assertThat(json).contains("\"reviewed\":true");
            assertThat(json).contains("\"reviewScore\":8");
        }
    }
}
