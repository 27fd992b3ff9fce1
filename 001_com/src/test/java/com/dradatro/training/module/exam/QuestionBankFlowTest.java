/*
 * Exercises the question bank through the API. One test checks the category hierarchy: tree and
 * list views, renaming, duplicate names, cycles, a missing parent, cross-department parents and
 * deletion order. The other takes questions of all four types through publish and offline and
 * builds papers by hand and automatically. It also checks the reference and permission rules that
 * block deletes and edits. Lecturers come from a fresh center and department, so the
 * department-scoped checks run against department 1, where the admin creates everything.
 */
package com.dradatro.training.module.exam;

import com.dradatro.training.common.result.ResultCode;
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

    private static final String QUESTION_CATEGORY = "/api/exam/question-category";
    private static final String QUESTION = "/api/exam/question";
    private static final String PAPER = "/api/exam/paper";

    /**
     * Creates a question of the given type in department 1 with one option A, then publishes it at
     * once so that it appears in the published queries below; it returns the id.
     */
    private long question(String token, long categoryId, String type, String answer) throws Exception {
        long id = call(json(post(QUESTION), Map.of("type", type, "content", type + "题", "answer", answer, "analysis", "解析",
                "categoryId", categoryId, "departmentId", 1, "options", List.of(Map.of("key", "A", "value", "甲")))), token)
                .path("data").asLong();
        call(put(QUESTION + "/" + id + "/publish"), token);
        return id;
    }

    /** 新中心、新部门中的讲师（每个中心最多 8 个部门），返回其 Token */
    private String lecturer(String token) throws Exception {
        String user = "qlec" + System.nanoTime();
        long center = data(call(json(post("/api/system/center"), Map.of("name", "中心" + user)), token)).asLong();
        long dept = data(call(json(post("/api/system/department"), Map.of("name", "部门" + user, "centerId", center)), token)).asLong();
        // The lecturer is created without a realName; pass1234 is the password used for login on
        // the next line.
        call(json(post("/api/system/user"), Map.of("username", user, "password", "pass1234", "role", "LECTURER", "departmentId", dept)), token);
        return login(user, "pass1234");
    }

    @Test
    @DisplayName("分类：创建、树、列表、可选、详情、修改、删除；重名、有子分类、以下级或不存在的分类为父、讲师挂到其他部门分类下被拒绝")
    void categories() throws Exception {
        String token = adminToken();
        String name = "分类" + System.nanoTime();
        long root = call(json(post(QUESTION_CATEGORY), Map.of("name", name, "departmentId", 1)), token).path("data").asLong();
        // The child hangs under root in the same department.
        long child = call(json(post(QUESTION_CATEGORY), Map.of("name", "子" + name, "parentId", root, "departmentId", 1)), token).path("data").asLong();
        JsonNode tree = call(get(QUESTION_CATEGORY + "/tree").param("departmentId", "1"), token).path("data");
        assertThat(tree.findValuesAsText("name")).contains(name, "子" + name);
        assertThat(call(get(QUESTION_CATEGORY + "/list"), token).path("data").findValuesAsText("id")).contains(root + "", child + "");
        // The root appears among the categories offered for selection.
        assertThat(call(get(QUESTION_CATEGORY + "/selectable"), token).path("data").findValuesAsText("id")).contains(root + "");
        // The detail view resolves the parent id to the parent's name.
        assertThat(call(get(QUESTION_CATEGORY + "/" + child), token).path("data").path("parentName").asText()).isEqualTo(name);
        // The rename keeps the same parent.
        call(json(put(QUESTION_CATEGORY), Map.of("id", child, "name", "改" + name, "parentId", root)), token);
        assertThat(call(get(QUESTION_CATEGORY + "/" + child), token).path("data").path("name").asText()).isEqualTo("改" + name);

        // The same name again in department 1 clashes with root, since the child has been renamed.
        assertThat(call(json(post(QUESTION_CATEGORY), Map.of("name", name, "departmentId", 1)), token).path("code").asInt()).isEqualTo(ResultCode.DATA_EXISTS.getCode());
        // Making root a child of its own child would form a cycle.
        assertThat(code(call(json(put(QUESTION_CATEGORY), Map.of("id", root, "name", name, "parentId", child)), token))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // A parent id with no row gives CATEGORY_NOT_FOUND, not BAD_REQUEST.
        assertThat(code(call(json(put(QUESTION_CATEGORY), Map.of("id", root, "name", name, "parentId", 999999999)), token))).isEqualTo(ResultCode.CATEGORY_NOT_FOUND.getCode());
        String lecturer = lecturer(token);
        // The lecturer sends no departmentId; only the returned id is read, and the code is not
        // checked.
        long own = call(json(post(QUESTION_CATEGORY), Map.of("name", name)), lecturer).path("data").asLong();
        // A lecturer from another department may not place a category under root, which belongs to
        // department 1.
        assertThat(code(call(json(put(QUESTION_CATEGORY), Map.of("id", own, "name", name, "parentId", root)), lecturer))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // Root still has a child, so it cannot be deleted; the child has none.
        assertThat(call(delete(QUESTION_CATEGORY + "/" + root), token).path("code").asInt()).isEqualTo(ResultCode.DATA_REFERENCED.getCode());
        assertThat(call(delete(QUESTION_CATEGORY + "/" + child), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
    }

    @Test
    @DisplayName("题目与试卷：四种题型、发布下架、按分类/部门、手工与自动组卷；被引用时不能删除，其他部门讲师不能修改")
    void questionsAndPapers() throws Exception {
        String token = adminToken();
        // A fresh category keeps the counts below at exactly the four questions made here.
        long cat = call(json(post(QUESTION_CATEGORY), Map.of("name", "题库" + System.nanoTime(), "departmentId", 1)), token).path("data").asLong();
        long single = question(token, cat, "SINGLE", "A");
        question(token, cat, "MULTIPLE", "A");
        question(token, cat, "JUDGE", "A");
        long essay = question(token, cat, "ESSAY", "参考答案");
        // The essay was sent with an option, yet its detail has no options.
        assertThat(call(get(QUESTION + "/" + essay), token).path("data").path("options").isNull()).isTrue();
        assertThat(call(get(QUESTION + "/page").param("categoryId", cat + ""), token).path("data").path("total").asInt()).isEqualTo(4);
        // All four were published by the helper.
        assertThat(call(get(QUESTION + "/published/category/" + cat), token).path("data").size()).isEqualTo(4);
        // The department listing filters by type, so the essay is found among ESSAY questions.
        assertThat(call(get(QUESTION + "/published/department/1").param("type", "ESSAY"), token).path("data")
                .findValuesAsText("id")).contains(essay + "");
        // The update sends no categoryId.
        call(json(put(QUESTION), Map.of("id", single, "type", "SINGLE", "content", "改过", "answer", "A", "analysis", "解析")), token);
        call(put(QUESTION + "/" + single + "/offline"), token);
        assertThat(call(get(QUESTION + "/" + single), token).path("data").path("status").asText()).isEqualTo("OFFLINE");
        // An essay without an answer is rejected.
        assertThat(call(json(post(QUESTION), Map.of("type", "ESSAY", "content", "无答案", "categoryId", cat)), token)
                .path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());

        // The manual paper uses the single-choice question, now offline, and states its total
        // score explicitly.
        long manual = call(json(post(PAPER), Map.of("title", "手工卷", "totalScore", 10, "duration", 30, "passScore", 6,
                "departmentId", 1, "questions", List.of(Map.of("questionId", single, "score", 10)))), token).path("data").asLong();
        // No totalScore is sent: one multiple-choice at 5 plus one essay at 5 should total 10.
        long auto = call(json(post(PAPER + "/auto"), Map.of("title", "自动卷", "duration", 30, "passScore", 6, "departmentId", 1,
                "categoryId", cat, "multipleCount", 1, "multipleScore", 5, "essayCount", 1, "essayScore", 5)), token).path("data").asLong();
        JsonNode detail = call(get(PAPER + "/" + auto), token).path("data");
        assertThat(detail.path("totalScore").asInt()).isEqualTo(10);
        // containsExactly also proves that no single-choice or judge question was drawn and that
        // the types come in this order.
        assertThat(detail.path("questions").findValuesAsText("type")).containsExactly("MULTIPLE", "ESSAY");
        call(json(put(PAPER), Map.of("id", manual, "title", "手工卷2", "totalScore", 10, "duration", 30, "passScore", 6)), token);
        call(put(PAPER + "/" + auto + "/publish"), token);
        // Taking the manual paper offline removes it from the list, while the published auto paper
        // shows up by department.
        call(put(PAPER + "/" + manual + "/offline"), token);
        assertThat(call(get(PAPER + "/published/department/1"), token).path("data").findValuesAsText("id")).contains(auto + "");
        assertThat(call(get(PAPER + "/list"), token).path("data").findValuesAsText("id")).doesNotContain(manual + "");
        // The keyword matches the renamed manual paper.
        assertThat(call(get(PAPER + "/page").param("keyword", "手工卷2"), token).path("data").path("total").asInt()).isPositive();

        // The manual paper still uses the single-choice question.
        assertThat(call(delete(QUESTION + "/" + single), token).path("code").asInt()).isEqualTo(ResultCode.QUESTION_REFERENCED.getCode());
        // A lecturer from another department cannot edit a department 1 question.
        assertThat(code(call(json(put(QUESTION), Map.of("id", single, "type", "SINGLE", "content", "他改", "answer", "A")), lecturer(token))))
                .isEqualTo(ResultCode.FORBIDDEN.getCode());
        // The category holds only one judge question, so asking for two fails.
        assertThat(call(json(post(PAPER + "/auto"), Map.of("title", "不足", "duration", 30, "passScore", 6, "departmentId", 1,
                "categoryId", cat, "judgeCount", 2, "judgeScore", 5)), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // A paper without a department is rejected.
        assertThat(call(json(post(PAPER), Map.of("title", "无部门", "totalScore", 1, "duration", 1, "passScore", 1)), token)
                .path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // The offline manual paper belongs to no exam and deletes.
        assertThat(call(delete(PAPER + "/" + manual), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
    }
}
