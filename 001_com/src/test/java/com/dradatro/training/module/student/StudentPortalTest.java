/*
 * Tests the student portal across courses, exams, training plans and the dashboard. Every test
 * runs as a student who belongs alone to a freshly created center and department. The admin token
 * builds the content through two helpers: one publishes a course with 5 reward credits, and the
 * other publishes a two-question exam worth 100 points with a 30-minute limit. The fields admin,
 * student, studentId and dept are shared across the helpers and reset before each test, so the
 * counts the tests assert cover only this test's own exams, plans and courses. Repository mappers
 * and the timeout task are injected to read credits and exam records directly, to back-date a
 * record, and to run auto-submission by hand.
 */
package com.dradatro.training.module.student;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.SubmitSource;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.task.ExamTimeoutTask;
import com.dradatro.training.module.system.entity.UserCredits;
import com.dradatro.training.module.system.mapper.UserCreditsMapper;
import com.dradatro.training.support.ApiTestSupport;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

@DisplayName("学员端")
class StudentPortalTest extends ApiTestSupport {

    /**
     * Used to read the student's credit rows, bypassing the API.
     */
    @Autowired
    private UserCreditsMapper userCreditsMapper;

    /**
     * Used to check an exam record's version and status, and to back-date its start time.
     */
    @Autowired
    private ExamRecordMapper examRecordMapper;

    /**
     * Called directly so the timeout auto-submission runs at a point the test chooses.
     */
    @Autowired
    private ExamTimeoutTask examTimeoutTask;

    /**
     * These are reset by setUp before each test; the refusals test briefly reassigns dept and then
     * restores it.
     */
    private String admin;
    private String student;
    private long studentId;
    private long dept;

    /** 每个用例一个新中心、新部门和其中的学员（每个中心最多 8 个部门），部门内的考试、计划只属于本用例 */
    @BeforeEach
    void setUp() throws Exception {
        admin = adminToken();
        long center = data(call(json(post("/api/system/center"), Map.of("name", "中心" + System.nanoTime())), admin)).asLong();
        dept = data(call(json(post("/api/system/department"), Map.of("name", "部" + System.nanoTime(), "centerId", center)), admin)).asLong();
        String username = "stu" + System.nanoTime();
        // The student id comes from the create response and is later used as a course target and
        // as the credits filter.
        studentId = data(call(json(post("/api/system/user"), Map.of("username", username, "password", "pass123",
                "realName", "学员", "role", "STUDENT", "departmentId", dept)), admin)).asLong();
        student = login(username, "pass123");
    }

    /** 发布课程（奖励 5 学分，预计时长 60），返回课程ID */
    private long course(String title, int scope, List<?> targets, String... types) throws Exception {
        long category = data(call(json(post("/api/knowledge/category"), Map.of("name", "类" + System.nanoTime())), admin)).asLong();
        // Every type name becomes one courseware whose title and type are both that name, kept in
        // argument order.
        List<Map<String, String>> coursewares = java.util.Arrays.stream(types)
                .map(t -> Map.of("title", t, "type", t, "fileUrl", "/uploads/" + t)).toList();
        long id = data(call(json(post("/api/knowledge"), Map.of("title", title, "categoryId", category, "departmentId", dept,
                "visibleScope", scope, "targets", targets, "rewardCredits", 5, "estimatedTime", 60, "coursewares", coursewares)), admin)).asLong();
        // Publishing is needed because the student endpoints list and open only published courses.
        call(put("/api/knowledge/" + id + "/status").param("action", "PUBLISH"), admin);
        return id;
    }

    /** 两道 50 分客观题（答案 A）、时长 30 分钟、及格 60 的考试，返回考试ID */
    private long exam(String title, LocalDateTime start, LocalDateTime end, int retryTimes) throws Exception {
        long category = data(call(json(post("/api/exam/question-category"), Map.of("name", "题" + System.nanoTime())), admin)).asLong();
        List<Map<String, Object>> questions = new java.util.ArrayList<>();
        // Each question is published before it goes into a paper; sortOrder takes
        // questions.size(), which gives 0 for SINGLE and 1 for JUDGE.
        for (String type : List.of("SINGLE", "JUDGE")) {
            long q = data(call(json(post("/api/exam/question"), Map.of("type", type, "content", type, "answer", "A", "analysis", "解析",
                    "categoryId", category, "departmentId", dept, "options", List.of(Map.of("key", "A", "value", "对"), Map.of("key", "B", "value", "错")))), admin)).asLong();
            call(put("/api/exam/question/" + q + "/publish"), admin);
            questions.add(Map.of("questionId", q, "score", 50, "sortOrder", questions.size()));
        }
        // totalScore 100 matches the two 50-point questions, and passScore 60 means both must be
        // right to pass.
        long paper = data(call(json(post("/api/exam/paper"), Map.of("title", title, "totalScore", 100, "duration", 30,
                "passScore", 60, "departmentId", dept, "questions", questions)), admin)).asLong();
        call(put("/api/exam/paper/" + paper + "/publish"), admin);
        // The start and end times are sent as ISO-8601 text through LocalDateTime.toString.
        return data(call(json(post("/api/exam"), Map.of("title", title, "paperId", paper, "startTime", start.toString(),
                "endTime", end.toString(), "retryTimes", retryTimes, "departmentId", dept)), admin)).asLong();
    }

    /**
     * Reports watch time and progress for one courseware as the student with source FREE, and
     * returns the full response so callers can check its code.
     */
    private JsonNode progress(long course, long courseware, int duration, int progress) throws Exception {
        return call(json(put("/api/student/knowledge/" + course + "/courseware/" + courseware + "/progress"),
                Map.of("coursewareId", courseware, "duration", duration, "progress", progress, "source", "FREE")), student);
    }

    /**
     * Returns every credit row for the current student; an empty list means no credits were
     * granted.
     */
    private List<UserCredits> credits() {
        return userCreditsMapper.selectList(new LambdaQueryWrapper<UserCredits>().eq(UserCredits::getUserId, studentId));
    }

    @Test
    @DisplayName("课程：可见范围、详情、开始（幂等）、按类型完成、重看不回退、学分只发一次、完成、评价、个人中心")
    void courseLearning() throws Exception {
        String tag = "课" + System.nanoTime();
        // Scope 1 is open to all. The two scope 2 courses target this student and user 1, so the
        // keyword search must find 2 of the 3.
        long open = course(tag + "公开", 1, List.of(), "VIDEO", "DOCUMENT");
        long mine = course(tag + "指定", 2, List.of(Map.of("targetType", 2, "targetId", studentId)), "IMAGE");
        course(tag + "他人", 2, List.of(Map.of("targetType", 2, "targetId", 1)), "IMAGE");
        assertThat(data(call(get("/api/student/knowledge").param("keyword", tag), student)).path("total").asInt()).isEqualTo(2);

        call(post("/api/student/knowledge/" + open + "/start"), student);
        // Starting a second time has to succeed without creating a second learning record.
        call(post("/api/student/knowledge/" + open + "/start"), student);
        JsonNode cws = data(call(get("/api/student/knowledge/" + open), student)).path("coursewares");
        assertThat(cws).hasSize(2);
        long video = cws.get(0).path("id").asLong();
        long doc = cws.get(1).path("id").asLong();
        // The video goes from progress 89 to 90, which must mark it done; it is tested again below
        // with a lower value.
        progress(open, video, 60, 89);
        progress(open, video, 30, 90);
        progress(open, doc, 59, 100);
        // The document has been reported at progress 100 with only 59 seconds spent, and the
        // course must not be complete yet, so no credits exist.
        assertThat(credits()).isEmpty();
        progress(open, doc, 1, 0);
        progress(open, doc, 10, 100);
        // Sending progress 10 for the video afterwards must not lower its stored progress, which
        // stays at 90.
        progress(open, video, 0, 10);
        JsonNode detail = data(call(get("/api/student/knowledge/" + open), student));
        assertThat(detail.path("learningStatus").asText()).isEqualTo("COMPLETED");
        assertThat(detail.path("coursewares").get(0).path("progress").asInt()).isEqualTo(90);
        // Further progress reports after completion must not grant credits again, so exactly one
        // row worth 5 exists.
        assertThat(credits()).extracting(UserCredits::getCredits).containsExactly(5);
        assertThat(code(call(json(post("/api/student/knowledge/" + open + "/review"), Map.of("type", 1, "score", 4)), student))).isEqualTo(ResultCode.SUCCESS.getCode());
        assertThat(data(call(get("/api/student/knowledge/" + open), student)).path("reviewSummary").path("avgScore").asDouble()).isEqualTo(4.0);

        call(post("/api/student/knowledge/" + mine + "/start"), student);
        // The complete endpoint finishes the single-courseware course with no progress reports.
        call(post("/api/student/knowledge/" + mine + "/complete"), student);
        assertThat(data(call(get("/api/student/knowledge/" + mine), student)).path("learningStatus").asText()).isEqualTo("COMPLETED");
        JsonNode stats = data(call(get("/api/student/profile"), student)).path("stats");
        // 160 is the sum of every reported duration: video 60 + 30 + 0, plus document 59 + 1 + 10.
        assertThat(stats.path("totalLearningDuration").asLong()).isEqualTo(160);
        assertThat(data(call(get("/api/student/profile/learning"), student)).path("total").asInt()).isEqualTo(3);
    }

    @Test
    @DisplayName("考试：我的考试、详情、开始、继续（记录须属该考试）、保存、提交、记录；超时后拒绝保存与提交，由超时任务自动交卷")
    void examTaking() throws Exception {
        String title = "考" + System.nanoTime();
        // The window runs from one hour ago to one hour ahead. With retryTimes 1 the student has 2
        // attempts, which remainingAttempts reports.
        long exam = exam(title, LocalDateTime.now().minusHours(1), LocalDateTime.now().plusHours(1), 1);
        assertThat(data(call(get("/api/student/exam").param("keyword", title), student)).path("total").asInt()).isEqualTo(1);
        assertThat(data(call(get("/api/student/exam/" + exam), student)).path("remainingAttempts").asInt()).isEqualTo(2);

        JsonNode started = data(call(post("/api/student/exam/" + exam + "/start"), student));
        long record = started.path("recordId").asLong();
        List<Map<String, Object>> answers = List.of(
                Map.of("questionId", started.path("questions").get(0).path("id").asLong(), "answer", "A"),
                Map.of("questionId", started.path("questions").get(1).path("id").asLong(), "answer", "A"));
        // Starting again while a record is unsubmitted returns that same record rather than a new
        // one.
        assertThat(data(call(post("/api/student/exam/" + exam + "/start"), student)).path("recordId").asLong()).isEqualTo(record);
        // Only the first answer is saved, so resuming shows exactly one saved answer.
        call(json(post("/api/student/exam/record/" + record + "/save"), Map.of("answers", answers.subList(0, 1))), student);
        JsonNode resumed = data(call(get("/api/student/exam/" + exam + "/continue/" + record), student));
        assertThat(resumed.path("savedAnswers")).hasSize(1);
        long unstarted = exam(title + "未开始", LocalDateTime.now().plusDays(1), LocalDateTime.now().plusDays(2), 0);
        // The record belongs to another exam, so continuing it under the unstarted exam returns
        // EXAM_RECORD_NOT_FOUND.
        assertThat(code(call(get("/api/student/exam/" + unstarted + "/continue/" + record), student)))
                .isEqualTo(ResultCode.EXAM_RECORD_NOT_FOUND.getCode());
        // Both answers are A, which is the correct answer to both questions, so the score is 2 ×
        // 50 = 100.
        JsonNode submitted = data(call(json(post("/api/student/exam/record/" + record + "/submit"), Map.of("answers", answers)), student));
        assertThat(submitted.path("score").asInt()).isEqualTo(100);
        // The record's version is expected to be 2 after the save and submit above.
        assertThat(examRecordMapper.selectById(record).getVersion()).isEqualTo(2);
        assertThat(data(call(get("/api/student/exam/record/" + record), student)).path("correctCount").asInt()).isEqualTo(2);
        assertThat(data(call(get("/api/student/profile/exam"), student)).path("total").asInt()).isEqualTo(1);

        // Second and last attempt. Its start time is set back 31 minutes, past the paper's
        // 30-minute duration, so continue, save and submit must all return EXAM_TIMEOUT.
        long second = data(call(post("/api/student/exam/" + exam + "/start"), student)).path("recordId").asLong();
        examRecordMapper.update(null, new LambdaUpdateWrapper<ExamRecord>().eq(ExamRecord::getId, second)
                .set(ExamRecord::getStartTime, LocalDateTime.now().minusMinutes(31)));
        assertThat(code(call(get("/api/student/exam/" + exam + "/continue/" + second), student))).isEqualTo(ResultCode.EXAM_TIMEOUT.getCode());
        assertThat(code(call(json(post("/api/student/exam/record/" + second + "/save"), Map.of("answers", answers)), student)))
                .isEqualTo(ResultCode.EXAM_TIMEOUT.getCode());
        assertThat(code(call(json(post("/api/student/exam/record/" + second + "/submit"), Map.of("answers", answers)), student)))
                .isEqualTo(ResultCode.EXAM_TIMEOUT.getCode());
        // Running the task by hand submits the timed-out record and marks it as a system timeout
        // submission.
        examTimeoutTask.autoSubmitTimeoutExams();
        ExamRecord timedOut = examRecordMapper.selectById(second);
        assertThat(timedOut.getStatus()).isEqualTo(ExamRecordStatus.SUBMITTED);
        assertThat(timedOut.getSubmitSource()).isEqualTo(SubmitSource.SYSTEM_TIMEOUT);

        // Both attempts have been used, so a third start returns EXAM_ATTEMPTS_EXCEEDED.
        assertThat(code(call(post("/api/student/exam/" + exam + "/start"), student))).isEqualTo(ResultCode.EXAM_ATTEMPTS_EXCEEDED.getCode());
        assertThat(code(call(json(post("/api/student/exam/record/" + record + "/submit"), Map.of("answers", answers)), student)))
                .isEqualTo(ResultCode.EXAM_ALREADY_SUBMITTED.getCode());
        // The record belongs to the student, so asking for it with the admin token through the
        // student endpoint returns EXAM_RECORD_NOT_FOUND.
        assertThat(code(call(get("/api/student/exam/record/" + record), admin))).isEqualTo(ResultCode.EXAM_RECORD_NOT_FOUND.getCode());
    }

    @Test
    @DisplayName("培训与工作台：我的培训、详情含课程与考试进度、工作台统计")
    void trainingAndDashboard() throws Exception {
        String title = "训" + System.nanoTime();
        long course = course(title, 1, List.of(), "IMAGE");
        long exam = exam(title, LocalDateTime.now().minusHours(1), LocalDateTime.now().plusHours(1), 0);
        // The plan holds one required course and one required exam, so completing only the course
        // gives progress 1 of 2 = 50.
        long plan = data(call(json(post("/api/training/plan"), Map.of("title", title, "startDate", LocalDate.now().toString(),
                "endDate", LocalDate.now().plusDays(7).toString(), "departmentId", dept,
                "knowledgeList", List.of(Map.of("knowledgeId", course, "required", true, "sortOrder", 1)),
                "examList", List.of(Map.of("examId", exam, "required", true, "sortOrder", 1)))), admin)).asLong();
        // The plan is published before the student starts, so it shows up in the student's
        // training list.
        call(post("/api/training/plan/" + plan + "/publish"), admin);
        call(post("/api/student/knowledge/" + course + "/start"), student);
        long image = data(call(get("/api/student/knowledge/" + course), student)).path("coursewares").get(0).path("id").asLong();
        // Progress 100 on the course's single image courseware completes the course.
        progress(course, image, 5, 100);

        JsonNode list = data(call(get("/api/student/training"), student)).path("records");
        assertThat(list).hasSize(1);
        assertThat(list.get(0).path("progress").asInt()).isEqualTo(50);
        JsonNode detail = data(call(get("/api/student/training/" + plan), student));
        assertThat(detail.path("knowledgeList").get(0).path("learningStatus").asText()).isEqualTo("COMPLETED");
        // The exam has not been taken, so it is not passed and counts as the one pending exam on
        // the dashboard.
        assertThat(detail.path("examList").get(0).path("passed").asBoolean()).isFalse();
        JsonNode dashboard = data(call(get("/api/student/dashboard"), student));
        assertThat(dashboard.path("statistics").path("pendingExamCount").asInt()).isEqualTo(1);
        assertThat(dashboard.path("trainingPlans").get(0).path("progress").asInt()).isEqualTo(50);
        assertThat(dashboard.path("pendingExams").get(0).path("id").asLong()).isEqualTo(exam);
    }

    @Test
    @DisplayName("拒绝：未开始学习、课件不属课程、课程不存在、考试未开始/已结束/不存在/属其他部门、计划不存在")
    void refusals() throws Exception {
        long course = course("拒" + System.nanoTime(), 1, List.of(), "IMAGE");
        long other = course("拒" + System.nanoTime(), 1, List.of(), "IMAGE");
        long otherCw = data(call(get("/api/student/knowledge/" + other), student)).path("coursewares").get(0).path("id").asLong();
        // The courseware belongs to the other course, so reporting it under this course is
        // rejected with BAD_REQUEST.
        assertThat(code(progress(course, otherCw, 5, 100))).isEqualTo(ResultCode.BAD_REQUEST.getCode());
        // The student never started the other course, so its progress report returns
        // DATA_NOT_FOUND.
        assertThat(code(progress(other, otherCw, 5, 100))).isEqualTo(ResultCode.DATA_NOT_FOUND.getCode());
        assertThat(code(call(post("/api/student/knowledge/0/start"), student))).isEqualTo(ResultCode.KNOWLEDGE_NOT_FOUND.getCode());

        long future = exam("未来" + System.nanoTime(), LocalDateTime.now().plusDays(1), LocalDateTime.now().plusDays(2), 0);
        long past = exam("过去" + System.nanoTime(), LocalDateTime.now().minusDays(2), LocalDateTime.now().minusDays(1), 0);
        // A start before the window opens and a start after it closes each return their own error
        // code.
        assertThat(code(call(post("/api/student/exam/" + future + "/start"), student))).isEqualTo(ResultCode.EXAM_NOT_STARTED.getCode());
        assertThat(code(call(post("/api/student/exam/" + past + "/start"), student))).isEqualTo(ResultCode.EXAM_ENDED.getCode());
        assertThat(code(call(get("/api/student/exam/0"), student))).isEqualTo(ResultCode.EXAM_NOT_FOUND.getCode());
        // dept is set to 1 only while the exam helper runs, so this exam belongs to another
        // department; it is then restored for later helper calls.
        long own = dept;
        dept = 1;
        long foreign = exam("他部" + System.nanoTime(), LocalDateTime.now().minusHours(1), LocalDateTime.now().plusHours(1), 0);
        dept = own;
        // An exam from another department is reported as not found, not as forbidden.
        assertThat(code(call(post("/api/student/exam/" + foreign + "/start"), student))).isEqualTo(ResultCode.EXAM_NOT_FOUND.getCode());
        assertThat(code(call(get("/api/student/training/0"), student))).isEqualTo(ResultCode.PLAN_NOT_FOUND.getCode());
    }
}
