/*
 * Drives the exam module end to end through the HTTP API. It builds a paper, schedules exams for a
 * student, then takes, saves and submits an attempt. It grades the essay part by hand and checks
 * the rejections that follow. The paper helper fixes the scoring the assertions rely on: two
 * questions worth 10 each, 20 in total, with a pass score of 15. The second test depends on the
 * scheduled status job and polls until the exam moves through its states.
 */
package com.dradatro.training.module.exam;

import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("考试：管理、答题、简答题批改")
class ExamFlowTest extends ApiTestSupport {

    /**
     * Reads data as a long, which is the new id returned by every create call here.
     */
    private long id(JsonNode result) {
        return result.path("data").asLong();
    }

    private long paper(String admin) throws Exception {
        // The category name carries nanoTime, so each paper gets a fresh category.
        long cat = id(call(json(post("/api/exam/question-category"), Map.of("name", "考" + System.nanoTime())), admin));
        long single = id(call(json(post("/api/exam/question"), Map.of("type", "SINGLE", "content", "单选", "answer", "A",
                "categoryId", cat, "options", List.of(Map.of("key", "A", "value", "对")))), admin));
        long essay = id(call(json(post("/api/exam/question"), Map.of("type", "ESSAY", "content", "简答", "answer", "要点",
                "categoryId", cat)), admin));
        // With a single-choice question and an essay worth 10 each, the single-choice alone (10)
        // fails, while 10 plus an essay score of at least 5 passes.
        return id(call(json(post("/api/exam/paper"), Map.of("title", "考卷", "totalScore", 20, "duration", 30, "passScore", 15,
                "departmentId", 1, "questions", List.of(Map.of("questionId", single, "score", 10),
                        Map.of("questionId", essay, "score", 10)))), admin));
    }

    @Test
    @DisplayName("考试增改删查、学员开考到交卷、待批改、批改后定分；次数、时间、越权与超分被拒绝")
    void examFlow() throws Exception {
        String admin = adminToken();
        long paperId = paper(admin);
        String username = "ex" + System.nanoTime();
        long userId = id(call(json(post("/api/system/user"), Map.of("username", username, "password", "pass123",
                "realName", "考生", "role", "STUDENT", "departmentId", 1)), admin));
        LocalDateTime now = LocalDateTime.now();
        // The window opened an hour ago and runs for a day, so the student can start at once; the
        // USER target is what puts the exam in that student's list.
        long examId = id(call(json(post("/api/exam"), Map.of("title", "考试" + username, "paperId", paperId, "departmentId", 1,
                "startTime", now.minusHours(1), "endTime", now.plusDays(1),
                "targets", List.of(Map.of("targetType", "USER", "targetId", userId)))), admin));
        // This exam starts tomorrow and sends participantIds instead of targets; it is never
        // attempted, so it can be deleted at the end.
        long later = id(call(json(post("/api/exam"), Map.of("title", "未开始", "paperId", paperId, "departmentId", 1,
                "startTime", now.plusDays(1), "endTime", now.plusDays(2), "participantIds", List.of(userId))), admin));
        // The update sets retryTimes to 1 and targets department 1.
        call(json(put("/api/exam"), Map.of("id", later, "title", "改过", "paperId", paperId, "retryTimes", 1,
                "startTime", now.plusDays(1), "endTime", now.plusDays(2),
                "targets", List.of(Map.of("targetType", "DEPARTMENT", "targetId", 1)))), admin);
        JsonNode detail = call(get("/api/exam/" + later), admin).path("data");
        // retryTimes 1 allows one retry after the first attempt, so maxAttempts is 2.
        assertThat(detail.path("maxAttempts").asInt()).isEqualTo(2);
        // After the update only the department target remains.
        assertThat(detail.path("targets").findValuesAsText("targetType")).containsExactly("DEPARTMENT");
        // Only the first exam's title contains the username, because the second was renamed, so
        // the keyword search finds exactly one.
        assertThat(call(get("/api/exam/page").param("keyword", username), admin).path("data").path("total").asInt()).isEqualTo(1);

        String student = login(username, "pass123");
        assertThat(call(get("/api/exam/my"), student).path("data").findValuesAsText("id")).contains(examId + "");
        long recordId = call(post("/api/exam/" + examId + "/start"), student).path("data").path("recordId").asLong();
        // Question ids come back in paper order, so index 0 is the single-choice question and
        // index 1 is the essay; the answers below depend on that order.
        List<String> ids = call(get("/api/exam/record/" + recordId + "/paper"), student).path("data").findValuesAsText("questionId");
        List<Map<String, Object>> answers = List.of(Map.of("questionId", ids.get(0), "answer", "A"),
                Map.of("questionId", ids.get(1), "answer", "我的作答"));
        // A draft save comes first, and the submit that follows still carries the full answers.
        call(json(post("/api/exam/record/save"), Map.of("recordId", recordId, "answers", answers)), student);
        JsonNode submitted = call(json(post("/api/exam/record/submit"), Map.of("recordId", recordId, "answers", answers)), student).path("data");
        // Only the single-choice part is scored on submit: A is correct, giving 10, while the
        // essay leaves the record pending review.
        assertThat(submitted.path("score").asInt()).isEqualTo(10);
        assertThat(submitted.path("reviewStatus").asText()).isEqualTo("PENDING_REVIEW");
        assertThat(call(get("/api/exam/" + examId + "/my-records"), student).path("data").size()).isEqualTo(1);

        assertThat(call(get("/api/exam/" + examId + "/records"), admin).path("data").size()).isEqualTo(1);
        assertThat(call(get("/api/exam/" + examId + "/records/pending-review"), admin).path("data").size()).isEqualTo(1);
        // Awards the essay 8 of its 10 points.
        Map<String, Object> review = Map.of("scores", List.of(Map.of("questionId", ids.get(1), "score", 8)));
        call(json(post("/api/exam/record/" + recordId + "/review"), review), admin);
        JsonNode record = call(get("/api/exam/record/" + recordId), admin).path("data");
        // 10 scored on submit plus 8 from review gives 18, which meets the pass score of 15.
        assertThat(record.path("score").asInt()).isEqualTo(18);
        assertThat(record.path("passed").asBoolean()).isTrue();
        assertThat(record.path("answerDetails").findValuesAsText("userAnswer")).contains("我的作答");
        // A reviewed record leaves the pending list.
        assertThat(call(get("/api/exam/" + examId + "/records/pending-review"), admin).path("data").size()).isZero();

        // This exam set no retryTimes and its one attempt is used, so a second start is refused.
        assertThat(call(post("/api/exam/" + examId + "/start"), student).path("code").asInt()).isEqualTo(ResultCode.EXAM_ATTEMPTS_EXCEEDED.getCode());
        // The renamed exam still starts tomorrow.
        assertThat(call(post("/api/exam/" + later + "/start"), student).path("code").asInt()).isEqualTo(ResultCode.EXAM_NOT_STARTED.getCode());
        // Review needs the admin side; a student token is FORBIDDEN even on its own record.
        assertThat(call(json(post("/api/exam/record/" + recordId + "/review"), review), student).path("code").asInt()).isEqualTo(ResultCode.FORBIDDEN.getCode());
        // A score of 11 exceeds the essay's 10 points.
        assertThat(call(json(post("/api/exam/record/" + recordId + "/review"),
                Map.of("scores", List.of(Map.of("questionId", ids.get(1), "score", 11)))), admin).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // A second submit without answers on the already submitted record is refused.
        assertThat(call(json(post("/api/exam/record/submit"), Map.of("recordId", recordId)), student).path("code").asInt()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // The exam has a record, so it cannot be deleted, and its paper is still referenced by
        // both exams.
        assertThat(call(delete("/api/exam/" + examId), admin).path("code").asInt()).isEqualTo(ResultCode.DATA_REFERENCED.getCode());
        assertThat(call(delete("/api/exam/paper/" + paperId), admin).path("code").asInt()).isEqualTo(ResultCode.PAPER_REFERENCED.getCode());
        // The later exam has no records and deletes.
        assertThat(call(delete("/api/exam/" + later), admin).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
    }

    /** 等待定时任务把考试状态推进到 status，返回最终状态 */
    private String awaitStatus(long examId, String admin, String status) throws Exception {
        // Starting from an empty string makes the loop poll at least once.
        String current = "";
        // At most 50 polls 200 ms apart, about 10 seconds. The loop stops early on the wanted
        // status; otherwise it returns the last status seen, so the failed assertion shows it.
        for (int i = 0; i < 50 && !current.equals(status); i++) {
            Thread.sleep(200);
            current = call(get("/api/exam/" + examId), admin).path("data").path("status").asText();
        }
        return current;
    }

    @Test
    @DisplayName("考试状态随时间推进：到开始时间可开考，过结束时间拒绝开考")
    void statusFollowsClock() throws Exception {
        String admin = adminToken();
        String username = "clock" + System.nanoTime();
        long userId = id(call(json(post("/api/system/user"), Map.of("username", username, "password", "pass123",
                "realName", "考生", "role", "STUDENT", "departmentId", 1)), admin));
        LocalDateTime now = LocalDateTime.now();
        // The window opens in 2 s and closes 2 s after that; a scheduled job moves the status, so
        // the test polls instead of sleeping a fixed time.
        long examId = id(call(json(post("/api/exam"), Map.of("title", "定时" + username, "paperId", paper(admin), "departmentId", 1,
                "startTime", now.plusSeconds(2), "endTime", now.plusSeconds(4),
                "targets", List.of(Map.of("targetType", "USER", "targetId", userId)))), admin));
        String student = login(username, "pass123");
        // Right after creation the start time has not yet passed.
        assertThat(call(get("/api/exam/" + examId), admin).path("data").path("status").asText()).isEqualTo("NOT_STARTED");
        assertThat(awaitStatus(examId, admin, "IN_PROGRESS")).isEqualTo("IN_PROGRESS");
        // This start has to land inside the two-second window between the two status changes.
        assertThat(call(post("/api/exam/" + examId + "/start"), student).path("code").asInt()).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(awaitStatus(examId, admin, "ENDED")).isEqualTo("ENDED");
        // Once ENDED, a start is refused with EXAM_ENDED.
        assertThat(call(post("/api/exam/" + examId + "/start"), student).path("code").asInt()).isEqualTo(ResultCode.EXAM_ENDED.getCode());
    }
}
