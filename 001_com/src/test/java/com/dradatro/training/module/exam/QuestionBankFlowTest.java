package com.dradatro.training.module.exam;

import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("题目分类、题目、试卷")
class QuestionBankFlowTest extends ApiTestSupport {

    private static final String QC = "/api/exam/question-category";
    private static final String Q = "/api/exam/question";
    private static final String P = "/api/exam/paper";

    private long question(String token, long categoryId, String type, String answer) throws Exception {
        long id = call(json(post(Q), Map.of("type", type, "content", type + "题", "answer", answer, "analysis", "解析",
                "categoryId", categoryId, "departmentId", 1, "options", List.of(Map.of("key", "A", "value", "甲")))), token)
                .path("data").asLong();
        call(put(Q + "/" + id + "/publish"), token);
        return id;
    }

    /** 新中心、新部门中的讲师（每个中心最多 8 个部门），返回其 Token */
    private String lecturer(String token) throws Exception {
        String user = "qlec" + System.nanoTime();
        long center = data(call(json(post("/api/system/center"), Map.of("name", "中心" + user)), token)).asLong();
        long dept = data(call(json(post("/api/system/department"), Map.of("name", "部门" + user, "centerId", center)), token)).asLong();
        call(json(post("/api/system/user"), Map.of("username", user, "password", "pass1234", "role", "LECTURER", "departmentId", dept)), token);
        return login(user, "pass1234");
    }

    @Test
    @DisplayName("分类：创建、树、列表、可选、详情、修改、删除；重名、有子分类、以下级或不存在的分类为父、讲师挂到其他部门分类下被拒绝")
    void categories() throws Exception {
        String token = adminToken();
        String name = "分类" + System.nanoTime();
        long root = call(json(post(QC), Map.of("name", name, "departmentId", 1)), token).path("data").asLong();
        long child = call(json(post(QC), Map.of("name", "子" + name, "parentId", root, "departmentId", 1)), token).path("data").asLong();
        JsonNode tree = call(get(QC + "/tree").param("departmentId", "1"), token).path("data");
        assertThat(tree.findValuesAsText("name")).contains(name, "子" + name);
        assertThat(call(get(QC + "/list"), token).path("data").findValuesAsText("id")).contains(root + "", child + "");
        assertThat(call(get(QC + "/selectable"), token).path("data").findValuesAsText("id")).contains(root + "");
        assertThat(call(get(QC + "/" + child), token).path("data").path("parentName").asText()).isEqualTo(name);
        call(json(put(QC), Map.of("id", child, "name", "改" + name, "parentId", root)), token);
        assertThat(call(get(QC + "/" + child), token).path("data").path("name").asText()).isEqualTo("改" + name);

        assertThat(call(json(post(QC), Map.of("name", name, "departmentId", 1)), token).path("code").asInt()).isEqualTo(1602);
        assertThat(code(call(json(put(QC), Map.of("id", root, "name", name, "parentId", child)), token))).isEqualTo(400);
        assertThat(code(call(json(put(QC), Map.of("id", root, "name", name, "parentId", 999999999)), token))).isEqualTo(1202);
        String lecturer = lecturer(token);
        long own = call(json(post(QC), Map.of("name", name)), lecturer).path("data").asLong();
        assertThat(code(call(json(put(QC), Map.of("id", own, "name", name, "parentId", root)), lecturer))).isEqualTo(400);
        assertThat(call(delete(QC + "/" + root), token).path("code").asInt()).isEqualTo(1603);
        assertThat(call(delete(QC + "/" + child), token).path("code").asInt()).isEqualTo(200);
    }

    @Test
    @DisplayName("题目与试卷：四种题型、发布下架、按分类/部门、手工与自动组卷；被引用时不能删除，其他部门讲师不能修改")
    void questionsAndPapers() throws Exception {
        String token = adminToken();
        long cat = call(json(post(QC), Map.of("name", "题库" + System.nanoTime(), "departmentId", 1)), token).path("data").asLong();
        long single = question(token, cat, "SINGLE", "A");
        question(token, cat, "MULTIPLE", "A");
        question(token, cat, "JUDGE", "A");
        long essay = question(token, cat, "ESSAY", "参考答案");
        assertThat(call(get(Q + "/" + essay), token).path("data").path("options").isNull()).isTrue();
        assertThat(call(get(Q + "/page").param("categoryId", cat + ""), token).path("data").path("total").asInt()).isEqualTo(4);
        assertThat(call(get(Q + "/published/category/" + cat), token).path("data").size()).isEqualTo(4);
        assertThat(call(get(Q + "/published/department/1").param("type", "ESSAY"), token).path("data")
                .findValuesAsText("id")).contains(essay + "");
        call(json(put(Q), Map.of("id", single, "type", "SINGLE", "content", "改过", "answer", "A", "analysis", "解析")), token);
        call(put(Q + "/" + single + "/offline"), token);
        assertThat(call(get(Q + "/" + single), token).path("data").path("status").asText()).isEqualTo("OFFLINE");
        assertThat(call(json(post(Q), Map.of("type", "ESSAY", "content", "无答案", "categoryId", cat)), token)
                .path("code").asInt()).isEqualTo(400);

        long manual = call(json(post(P), Map.of("title", "手工卷", "totalScore", 10, "duration", 30, "passScore", 6,
                "departmentId", 1, "questions", List.of(Map.of("questionId", single, "score", 10)))), token).path("data").asLong();
        long auto = call(json(post(P + "/auto"), Map.of("title", "自动卷", "duration", 30, "passScore", 6, "departmentId", 1,
                "categoryId", cat, "multipleCount", 1, "multipleScore", 5, "essayCount", 1, "essayScore", 5)), token).path("data").asLong();
        JsonNode detail = call(get(P + "/" + auto), token).path("data");
        assertThat(detail.path("totalScore").asInt()).isEqualTo(10);
        assertThat(detail.path("questions").findValuesAsText("type")).containsExactly("MULTIPLE", "ESSAY");
        call(json(put(P), Map.of("id", manual, "title", "手工卷2", "totalScore", 10, "duration", 30, "passScore", 6)), token);
        call(put(P + "/" + auto + "/publish"), token);
        call(put(P + "/" + manual + "/offline"), token);
        assertThat(call(get(P + "/published/department/1"), token).path("data").findValuesAsText("id")).contains(auto + "");
        assertThat(call(get(P + "/list"), token).path("data").findValuesAsText("id")).doesNotContain(manual + "");
        assertThat(call(get(P + "/page").param("keyword", "手工卷2"), token).path("data").path("total").asInt()).isPositive();

        assertThat(call(delete(Q + "/" + single), token).path("code").asInt()).isEqualTo(1308);
        assertThat(code(call(json(put(Q), Map.of("id", single, "type", "SINGLE", "content", "他改", "answer", "A")), lecturer(token))))
                .isEqualTo(403);
        assertThat(call(json(post(P + "/auto"), Map.of("title", "不足", "duration", 30, "passScore", 6, "departmentId", 1,
                "categoryId", cat, "judgeCount", 2, "judgeScore", 5)), token).path("code").asInt()).isEqualTo(400);
        assertThat(call(json(post(P), Map.of("title", "无部门", "totalScore", 1, "duration", 1, "passScore", 1)), token)
                .path("code").asInt()).isEqualTo(400);
        assertThat(call(delete(P + "/" + manual), token).path("code").asInt()).isEqualTo(200);
    }
}
