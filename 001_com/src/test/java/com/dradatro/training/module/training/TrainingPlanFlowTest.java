/*
 * Drives the training-plan endpoints end to end through the real application. The helpers build
 * the fixtures a plan needs, which are two knowledge courses and one exam. The plan lifecycle is
 * then walked as an admin, and a student assigned as the target follows their own progress. Each
 * test gets fresh tokens and titles stamped with `System.nanoTime()`, so records left in the
 * shared test database by earlier runs do not collide with the `keyword` and `containsExactly`
 * checks.
 */
package com.dradatro.training.module.training;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("培训计划与我的计划")
class TrainingPlanFlowTest extends ApiTestSupport {

    /** 经接口建两门知识课程与一场考试，返回 [知识1, 知识2, 考试] */
    private long[] coursesAndExam(String token) throws Exception {
        // One nanoTime value suffixes every title created here, so each call makes its own
        // category, courses, paper and exam.
        long n = System.nanoTime();
        long category = call(json(post("/api/knowledge/category"), Map.of("name", "分类" + n, "departmentId", 1)), token)
                .path("data").asLong();
        long[] ids = new long[3];
        // `ids[0]` and `ids[1]` are the two knowledge courses, and `ids[2]` is filled below with
        // the exam, as the callers expect.
        for (int i = 0; i < 2; i++) {
            ids[i] = call(json(post("/api/knowledge"), Map.of("title", "课程" + n + i, "categoryId", category,
                    "departmentId", 1, "coursewares", List.of(Map.of("title", "课件", "type", "DOCUMENT", "fileUrl", "/a.pdf")))),
                    token).path("data").asLong();
        }
        long paper = call(json(post("/api/exam/paper"), Map.of("title", "卷" + n, "totalScore", 100, "duration", 60,
                "passScore", 60, "departmentId", 1)), token).path("data").asLong();
        // The exam needs a paper, so the paper is created first and its returned id is fed in as
        // `paperId`.
        ids[2] = call(json(post("/api/exam"), Map.of("title", "考" + n, "paperId", paper, "departmentId", 1,
                "startTime", "2026-01-01T00:00:00", "endTime", "2099-01-01T00:00:00")), token).path("data").asLong();
        return ids;
    }

    /** 计划请求体：部门 1、2026 全年，再覆盖给定字段 */
    private Map<String, Object> plan(Object... fields) {
        // The defaults are copied into a `HashMap` because `Map.of` rejects null values.
        // `refusals` relies on this when it passes `"departmentId", null`.
        Map<String, Object> body = new HashMap<>(Map.of("title", "计划" + System.nanoTime(), "departmentId", 1,
                "startDate", "2026-01-01", "endDate", "2026-12-31"));
        // Fields come as alternating key/value pairs. For example, `plan("id", 5, "title", "x")`
        // puts `id`=5 and `title`="x" over the defaults. An odd count runs past the end of the
        // array.
        for (int i = 0; i < fields.length; i += 2) {
            body.put((String) fields[i], fields[i + 1]);
        }
        return body;
    }

    private long createPlan(String token, long[] ids, Map<String, Object> target, Object... fields) throws Exception {
        Map<String, Object> body = plan(fields);
        // These entries go in after the caller's fields, so the course list, exam list and single
        // target always replace any same-named field passed in.
        body.putAll(Map.of("knowledgeList", List.of(Map.of("knowledgeId", ids[0]), Map.of("knowledgeId", ids[1])),
                "examList", List.of(Map.of("examId", ids[2])), "targets", List.of(target)));
        return call(json(post("/api/training/plan"), body), token).path("data").asLong();
    }

    @Test
    @DisplayName("培训计划：创建（含课程、考试、对象）、分页、详情、更新、发布、结束、删除")
    void planFlow() throws Exception {
        String admin = adminToken();
        String title = "计划" + System.nanoTime();
        // Target department 1 is what lets the detail below resolve a `targetName`.
        long id = createPlan(admin, coursesAndExam(admin), Map.of("targetType", "DEPARTMENT", "targetId", 1), "title", title);
        // The unique title used as the keyword is why `containsExactly(id)` can expect exactly one
        // record.
        JsonNode page = call(get("/api/training/plan/page").param("keyword", title), admin).path("data");
        assertThat(page.path("records")).extracting(r -> r.path("id").asLong()).containsExactly(id);
        assertThat(page.path("records").get(0).path("knowledgeCount").asInt()).isEqualTo(2);

        // The update omits `knowledgeList` but sends an empty `examList`. The assertions below
        // expect the two courses to stay and the exam to be cleared.
        assertThat(code(call(json(put("/api/training/plan"), plan("id", id, "title", title + "改", "examList", List.of())), admin)))
                .isEqualTo(ResultCode.SUCCESS.getCode());
        JsonNode detail = call(get("/api/training/plan/" + id), admin).path("data");
        assertThat(detail.path("title").asText()).isEqualTo(title + "改");
        assertThat(detail.path("knowledgeList")).hasSize(2);
        assertThat(detail.path("examList")).isEmpty();
        assertThat(detail.path("targets").get(0).path("targetName").asText()).isEqualTo("管理部");

        // The calls must go publish, then end, because `refusals` shows that ending an unpublished
        // plan is rejected.
        assertThat(code(call(post("/api/training/plan/" + id + "/publish"), admin))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(code(call(post("/api/training/plan/" + id + "/end"), admin))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(call(get("/api/training/plan/" + id), admin).path("data").path("status").asText()).isEqualTo("ENDED");
        assertThat(code(call(delete("/api/training/plan/" + id), admin))).isEqualTo(ResultCode.SUCCESS.getCode());
        // After the delete, the detail endpoint answers with the `DATA_NOT_FOUND` code rather than
        // returning a record.
        assertThat(code(call(get("/api/training/plan/" + id), admin))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
    }

    @Test
    @DisplayName("我的计划：列表、详情、标记知识已学、进度百分比")
    void myPlans() throws Exception {
        String admin = adminToken();
        long[] ids = coursesAndExam(admin);
        String username = "stu" + System.nanoTime();
        long userId = call(json(post("/api/system/user"), Map.of("username", username, "password", "pass123",
                "realName", "学员", "role", "STUDENT", "departmentId", 1)), admin).path("data").asLong();
        // Targeting the new user by id is what makes the plan show up in that student's "my plans"
        // list once published.
        long id = createPlan(admin, ids, Map.of("targetType", "USER", "targetId", userId));
        // The plan is published before the student looks, and only this one plan is expected in
        // their list.
        call(post("/api/training/plan/" + id + "/publish"), admin);

        String student = login(username, "pass123");
        JsonNode mine = call(get("/api/training/plan/my"), student).path("data");
        assertThat(mine).extracting(p -> p.path("planId").asLong()).containsExactly(id);
        call(post("/api/training/plan/my/" + id + "/knowledge/" + ids[0] + "/complete"), student);
        // One of the two courses has been marked learned while the exam is still not passed, so
        // the progress expected is 50.
        assertThat(call(get("/api/training/plan/my/" + id + "/progress"), student).path("data").asInt()).isEqualTo(50);
        JsonNode detail = call(get("/api/training/plan/my/" + id), student).path("data");
        assertThat(detail.path("learnedKnowledge").asInt()).isEqualTo(1);
        // Course progress is expected in the plan's course order, so `ids[0]` (marked complete)
        // comes first and `ids[1]` second.
        assertThat(detail.path("knowledgeProgress")).extracting(k -> k.path("learned").asBoolean()).containsExactly(true, false);
        assertThat(detail.path("examProgress").get(0).path("passed").asBoolean()).isFalse();
    }

    @Test
    @DisplayName("拒绝：未指定部门、日期倒置、知识或考试不存在、未开始即结束、重复发布、非培训对象查看")
    void refusals() throws Exception {
        String admin = adminToken();
        // The null `departmentId` is possible only because `plan` builds a `HashMap`.
        assertThat(code(call(json(post("/api/training/plan"), plan("departmentId", null)), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // Moving the start date past the default end date makes the range inverted.
        assertThat(code(call(json(post("/api/training/plan"), plan("startDate", "2027-01-01")), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // Ids of -1 stand for a course and an exam that do not exist, and they are rejected with
        // different codes.
        assertThat(code(call(json(post("/api/training/plan"), plan("knowledgeList", List.of(Map.of("knowledgeId", -1)))), admin)))
                .isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        assertThat(code(call(json(post("/api/training/plan"), plan("examList", List.of(Map.of("examId", -1)))), admin)))
                .isEqualTo(ResultCode.EXAM_NOT_FOUND.getCode());

        // This plan has no courses, exams or targets, and it is used to check state transitions
        // and access.
        long id = call(json(post("/api/training/plan"), plan()), admin).path("data").asLong();
        assertThat(code(call(post("/api/training/plan/" + id + "/end"), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        call(post("/api/training/plan/" + id + "/publish"), admin);
        assertThat(code(call(post("/api/training/plan/" + id + "/publish"), admin))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // The admin is not among the plan's (empty) targets, so viewing it through the "my plans"
        // path is forbidden even for an admin.
        assertThat(code(call(get("/api/training/plan/my/" + id), admin))).isEqualTo(ResultCode.FORBIDDEN.getCode());
    }
}
