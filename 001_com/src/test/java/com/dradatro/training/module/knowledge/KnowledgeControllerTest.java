/*
 * Drives the knowledge-course admin API through three scenarios: course CRUD with batch category
 * transfer, publishing and offlining while a training plan refers to the course, and visible-scope
 * and courseware maintenance. Each scenario makes a fresh category and a uniquely titled course
 * through two helpers, so keyword searches and per-category lists see only its own data. The
 * requests depend on their order: the id from each create call feeds the later paths, and publish
 * or plan-reference state decides whether a later edit, delete or offline is refused.
 */
package com.dradatro.training.module.knowledge;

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

@DisplayName("知识课程")
class KnowledgeControllerTest extends ApiTestSupport {

    /**
     * Creates a category with a nanoTime-suffixed name and returns the id read from the response's
     * data field.
     */
    private long category(String token) throws Exception {
        return call(json(post("/api/knowledge/category"), Map.of("name", "课分类" + System.nanoTime())), token).path("data").asLong();
    }

    /**
     * Builds a valid course body: visibleScope 2 with one target, and two coursewares sent as
     * VIDEO then DOCUMENT. The tests later expect that order back.
     */
    private Map<String, Object> course(String title, long categoryId) {
        return Map.of("title", title, "categoryId", categoryId, "lecturerIds", List.of(1), "tagIds", List.of(1),
                "visibleScope", 2, "targets", List.of(Map.of("targetType", 0, "targetId", 1)),
                "coursewares", List.of(Map.of("title", "视频", "type", "VIDEO"), Map.of("title", "文档", "type", "DOCUMENT")));
    }

    @Test
    @DisplayName("课程新建 -> 分页 -> 详情 -> 修改 -> 批量转移 -> 删除；缺课件、指定范围无目标被拒绝")
    void courseFlow() throws Exception {
        String token = adminToken();
        long cat = category(token);
        String title = "课程" + System.nanoTime();
        long id = call(json(post("/api/knowledge"), course(title, cat)), token).path("data").asLong();
        // The title is unique, so the keyword page must report exactly one match.
        assertThat(call(get("/api/knowledge/page").param("keyword", title), token).path("data").path("total").asInt()).isEqualTo(1);
        // containsExactly also checks order, so the detail must return the coursewares in the
        // order they were submitted.
        assertThat(call(get("/api/knowledge/" + id), token).path("data").path("coursewares").findValuesAsText("type")).containsExactly("VIDEO", "DOCUMENT");

        assertThat(call(json(put("/api/knowledge/" + id), course(title + "改", cat)), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        long cat2 = category(token);
        // The batch endpoint takes a list of ids; here it holds only this course, which moves it
        // to the second category.
        call(json(put("/api/knowledge/batch/category"), Map.of("ids", List.of(id), "categoryId", cat2)), token);
        assertThat(call(get("/api/knowledge/" + id), token).path("data").path("categoryId").asLong()).isEqualTo(cat2);
        assertThat(call(delete("/api/knowledge/" + id), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());

        // An empty courseware list is rejected with BAD_REQUEST.
        assertThat(call(json(post("/api/knowledge"), Map.of("title", "x", "categoryId", cat, "coursewares", List.of())), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // visibleScope 2 with no targets field is rejected, even though one courseware is given.
        assertThat(call(json(post("/api/knowledge"), Map.of("title", "x", "categoryId", cat, "visibleScope", 2,
                "coursewares", List.of(Map.of("type", "IMAGE")))), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
    }

    @Test
    @DisplayName("发布 -> 浏览 -> 已发布列表 -> 计划引用时下架警告/强制下架；已发布不可改、被引用不可删")
    void publishFlow() throws Exception {
        String token = adminToken();
        long cat = category(token);
        long id = call(json(post("/api/knowledge"), course("发布课" + System.nanoTime(), cat)), token).path("data").asLong();
        // Once published, the course can no longer be edited, so the PUT below must return
        // FORBIDDEN.
        call(put("/api/knowledge/" + id + "/status").param("action", "PUBLISH"), token);
        assertThat(call(json(put("/api/knowledge/" + id), course("改", cat)), token).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
        // The course is new, so its first view brings viewCount to 1.
        assertThat(call(put("/api/knowledge/" + id + "/view"), token).path("data").path("viewCount").asInt()).isEqualTo(1);
        // get(0) works only because this category was just created and holds this one published
        // course.
        assertThat(call(get("/api/knowledge/published/category/" + cat), token).path("data").findValues("id").get(0).asLong()).isEqualTo(id);
        assertThat(call(get("/api/knowledge/published/department/1"), token).path("data").findValues("id").stream().map(JsonNode::asLong)).contains(id);

        // The plan's knowledge list refers to the course; the offline, delete and force checks
        // below depend on this reference.
        long plan = call(json(post("/api/training/plan"), Map.of("title", "计划", "startDate", "2026-01-01", "endDate", "2026-12-31",
                "departmentId", 1, "knowledgeList", List.of(Map.of("knowledgeId", id, "required", true, "sortOrder", 0)))), token).path("data").asLong();
        assertThat(call(get("/api/training/plan/" + plan), token).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        // Without force, the offline action reports referenceCount 1 in data, the plan above being
        // the only reference.
        assertThat(call(put("/api/knowledge/" + id + "/status").param("action", "OFFLINE"), token).path("data").path("referenceCount").asInt()).isEqualTo(1);
        assertThat(call(delete("/api/knowledge/" + id), token).path("code").asInt()).isEqualTo(ResultCode.KNOWLEDGE_REFERENCED.getCode());
        // Adding force=true takes the course offline despite the plan reference, which the detail
        // status then confirms.
        call(put("/api/knowledge/" + id + "/status").param("action", "OFFLINE").param("force", "true"), token);
        assertThat(call(get("/api/knowledge/" + id), token).path("data").path("status").asText()).isEqualTo("OFFLINE");
    }

    @Test
    @DisplayName("可见范围修改；课件追加 -> 排序 -> 删除；他课课件排序被拒绝")
    void scopeAndCourseware() throws Exception {
        String token = adminToken();
        long id = call(json(post("/api/knowledge"), course("课件课" + System.nanoTime(), category(token))), token).path("data").asLong();
        // visibleScope 0 is accepted without targets, while scope 2 with an empty target list is
        // rejected.
        call(json(put("/api/knowledge/" + id + "/visible-scope"), Map.of("visibleScope", 0)), token);
        assertThat(call(get("/api/knowledge/" + id), token).path("data").path("visibleScope").asInt()).isEqualTo(0);
        assertThat(call(json(put("/api/knowledge/" + id + "/visible-scope"), Map.of("visibleScope", 2, "targets", List.of())), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());

        // An added courseware goes to the end, so the detail lists three ids with the new one
        // last.
        long added = call(json(post("/api/knowledge/" + id + "/courseware"), Map.of("title", "图", "type", "IMAGE")), token).path("data").asLong();
        List<Long> ids = call(get("/api/knowledge/" + id), token).path("data").path("coursewares").findValues("id").stream().map(JsonNode::asLong).toList();
        assertThat(ids).hasSize(3).endsWith(added);
        // The new order puts the added courseware first, followed by the two original ones in
        // their old order, e.g. [added, ids[0], ids[1]].
        call(json(put("/api/knowledge/" + id + "/courseware/sort"), Map.of("coursewareIds", List.of(added, ids.get(0), ids.get(1)))), token);
        assertThat(call(get("/api/knowledge/" + id), token).path("data").path("coursewares").get(0).path("id").asLong()).isEqualTo(added);
        call(delete("/api/knowledge/" + id + "/courseware/" + added), token);
        assertThat(call(get("/api/knowledge/" + id), token).path("data").path("coursewares")).hasSize(2);
        // After its deletion, the added id no longer belongs to this course, so a sort list
        // holding it is rejected.
        assertThat(call(json(put("/api/knowledge/" + id + "/courseware/sort"), Map.of("coursewareIds", List.of(added))), token).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
    }
}
