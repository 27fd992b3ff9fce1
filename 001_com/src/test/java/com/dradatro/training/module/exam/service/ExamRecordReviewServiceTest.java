/*
 * Unit-tests the review (manual grading) path of ExamRecordServiceImpl with every mapper and
 * ExamService mocked, so no database is touched. Each test builds one exam, a 100-point paper with
 * a 60-point single-choice question and a 40-point essay, and a submitted record whose answers
 * JSON holds per-question results, then stubs the lookups the service makes. listPendingReview is
 * checked for a returned record and for an empty result. submitReview is checked for total and
 * pass recalculation, re-review replacing the earlier essay score, the per-question score ceiling,
 * LECTURER versus ADMIN department rules, and a missing record.
 */
package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.enums.ReviewStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.dto.ReviewSubmitDTO;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.impl.ExamRecordServiceImpl;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 主观题批改 Service 测试
 * 使用 Mockito mock 所有依赖，通过 new ExamRecordServiceImpl(...) 直接测试核心逻辑
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("批改 Service 测试")
class ExamRecordReviewServiceTest {

    /**
     * The record mapper is not a constructor argument; setUp plugs it into the service as its base
     * mapper, so stubs on it drive the service's own selectById, selectList and updateById calls.
     */
    @Mock private ExamRecordMapper examRecordMapper;
    @Mock private ExamMapper examMapper;
    @Mock private ExamService examService;
    @Mock private PaperMapper paperMapper;
    @Mock private PaperQuestionMapper paperQuestionMapper;
    @Mock private QuestionMapper questionMapper;
    @Mock private UserMapper userMapper;

    /**
     * Rebuilt in setUp before every test, so no stubs or state carry over between tests.
     */
    private ExamRecordServiceImpl examRecordService;

    // 固定测试数据 ID
    private static final Long EXAM_ID = 100L;
    /**
     * These ids link the fixtures: the exam points at PAPER_ID, the record at EXAM_ID, and the
     * answers JSON, paper questions and DTO share the two question ids, so changing one changes
     * what the stubs match.
     */
    private static final Long PAPER_ID = 200L;
    private static final Long RECORD_ID = 300L;
    private static final Long ESSAY_QID = 5L;
    private static final Long SINGLE_QID = 1L;

    /**
     * DEPT_ID is both the exam's department and the caller department most tests pass, which is
     * what lets the LECTURER same-department case through; REVIEWER_ID is expected back as the
     * record's reviewer.
     */
    private static final Long DEPT_ID = 1L;
    private static final Long REVIEWER_ID = 99L;

    @BeforeEach
    void setUp() {
        // The mocks are passed in the constructor's parameter order, so a new dependency in the
        // service needs a new mock here.
        examRecordService = new ExamRecordServiceImpl(
                examMapper, examService, paperMapper,
                paperQuestionMapper, questionMapper, userMapper);

        // ServiceImpl 的 baseMapper 不经构造函数注入，测试时需要手动注入
        ReflectionTestUtils.setField(examRecordService, "baseMapper", examRecordMapper);
    }

    // ================================================================
    // 辅助方法：构建标准测试数据
    // ================================================================

    private Exam buildExam() {
        // Exam in DEPT_ID whose paper is PAPER_ID; the service reaches the paper from the record
        // through these ids.
        Exam e = new Exam();
        e.setId(EXAM_ID);
        e.setPaperId(PAPER_ID);
        e.setDepartmentId(DEPT_ID);
        return e;
    }

    /**
     * Total is fixed at 100, matching the 60 + 40 paper questions; only the pass line varies, e.g.
     * 80 in the first success test so an 85 total passes.
     */
    private Paper buildPaper(int passScore) {
        Paper p = new Paper();
        p.setId(PAPER_ID);
        p.setTotalScore(100);
        p.setPassScore(passScore);
        return p;
    }

    /**
     * Record already submitted five minutes ago and waiting for review, the state both
     * listPendingReview and submitReview act on; tests needing another review status set it
     * afterwards.
     */
    private ExamRecord buildRecord(String answersJson) {
        ExamRecord r = new ExamRecord();
        r.setId(RECORD_ID);
        r.setExamId(EXAM_ID);
        r.setUserId(10L);
        r.setStatus(ExamRecordStatus.SUBMITTED);
        r.setReviewStatus(ReviewStatus.PENDING_REVIEW);
        r.setSubmitTime(LocalDateTime.now().minusMinutes(5));
        r.setAnswers(answersJson);
        return r;
    }

    /**
     * Objective question whose key B matches the answer stored in buildAnswersJson.
     */
    private Question buildSingle() {
        Question q = new Question();
        q.setId(SINGLE_QID);
        q.setType(QuestionType.SINGLE);
        q.setAnswer("B");
        q.setAnalysis("解析");
        return q;
    }

    /**
     * Essay question; its score comes from the review DTO, not from comparing with the reference
     * answer.
     */
    private Question buildEssay() {
        Question q = new Question();
        q.setId(ESSAY_QID);
        q.setType(QuestionType.ESSAY);
        q.setAnswer("参考答案");
        q.setAnalysis("参考解析");
        return q;
    }

    /**
     * The row's id is also set to the question id, and score is the question's full marks on this
     * paper, which the service uses as the ceiling for a review score (41 against 40 is rejected).
     */
    private PaperQuestion buildPQ(Long qId, int score) {
        PaperQuestion pq = new PaperQuestion();
        pq.setId(qId);
        pq.setPaperId(PAPER_ID);
        pq.setQuestionId(qId);
        pq.setScore(score);
        return pq;
    }

    /**
     * 构建标准 answers JSON（含选择题已得分和问答题待批改状态）
     */
    private String buildAnswersJson(int objectiveScore) {
        // Two entries: the single-choice answer already scored objectiveScore, and the essay
        // answer with score 0, not yet reviewed and with no review score; serialised with Hutool
        // into the record's answers field.
        List<Object> items = new java.util.ArrayList<>();
        java.util.HashMap<Object, Object> single = new java.util.HashMap<>();
        single.put("questionId", SINGLE_QID);
        single.put("answer", "B");
        single.put("correct", true);
        single.put("score", objectiveScore);
        items.add(single);
        java.util.HashMap<Object, Object> essay = new java.util.HashMap<>();
        essay.put("questionId", ESSAY_QID);
        essay.put("answer", "学员的文字答案");
        essay.put("correct", false);
        essay.put("score", 0);
        essay.put("reviewed", false);
        essay.put("reviewScore", null);
        items.add(essay);
        return cn.hutool.json.JSONUtil.toJsonStr(items);
    }

    /**
     * Wraps a single essay score item for the given question, as the reviewer's submission.
     */
    private ReviewSubmitDTO buildDto(Long qId, int score) {
        ReviewSubmitDTO dto = new ReviewSubmitDTO();
        ReviewSubmitDTO.EssayScoreItem item = new ReviewSubmitDTO.EssayScoreItem();
        item.setQuestionId(qId);
        item.setScore(score);
        dto.setScores(List.of(item));
        return dto;
    }

    // ================================================================
    // listPendingReview 测试
    // ================================================================

    @Nested
    @DisplayName("listPendingReview")
    class ListPendingReviewTest {

        @Test
        @DisplayName("只返回 PENDING_REVIEW 的记录")
        void listPendingReview_onlyReturnsPending() {
            // Only this record's review status matters for the assertion; its answers are built
            // with a 60-point objective score.
            ExamRecord pending = buildRecord(buildAnswersJson(60));

            // The wrapper's conditions are not inspected, so this test shows returned rows are
            // mapped to VOs, not that the query filters by status.
            when(examRecordMapper.selectList(any(LambdaQueryWrapper.class)))
                    .thenReturn(List.of(pending));

            // 补充 mock 关联查询
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            // Every user lookup returns null, so VO mapping must cope with a missing user for this
            // test to pass.
            when(userMapper.selectById(anyLong())).thenReturn(null); // 不影响核心断言

            List<ExamRecordVO> result = examRecordService.listPendingReview(EXAM_ID);

            assertThat(result).hasSize(1);
            // The VO carries the review status as a string equal to the enum constant's name.
            assertThat(result.get(0).getReviewStatus()).isEqualTo("PENDING_REVIEW");
        }

        @Test
        @DisplayName("无待批改记录时返回空列表")
        void listPendingReview_empty() {
            // Only the list query is stubbed; an empty mapper result must come back as an empty
            // list rather than null.
            when(examRecordMapper.selectList(any(LambdaQueryWrapper.class)))
                    .thenReturn(List.of());

            List<ExamRecordVO> result = examRecordService.listPendingReview(EXAM_ID);
            assertThat(result).isEmpty();
        }
    }

    // ================================================================
    // submitReview 批改逻辑测试
    // ================================================================

    @Nested
    @DisplayName("submitReview — 正常批改")
    class SubmitReviewSuccessTest {

        @Test
        @DisplayName("正常批改 — 总分=客观分+批改分，passed 重判，review_status=REVIEW_COMPLETED")
        void submitReview_success_totalScoreAndPassedRecalculated() {
            ExamRecord record = buildRecord(buildAnswersJson(60));

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(80));

            // paperQuestions: single(60分) + essay(40分)
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(buildPQ(SINGLE_QID, 60), buildPQ(ESSAY_QID, 40)));

            when(questionMapper.selectById(SINGLE_QID)).thenReturn(buildSingle());
            when(questionMapper.selectById(ESSAY_QID)).thenReturn(buildEssay());

            // Stubbed to report one updated row for the service's write.
            when(examRecordMapper.updateById(any())).thenReturn(1);

            examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 25), REVIEWER_ID, "ADMIN", DEPT_ID);

            // The matcher runs the assertions on the entity actually written, so a failing
            // assertThat fails the verify; returning true only completes the match.
            verify(examRecordMapper).updateById(argThat((ExamRecord r) -> {
                assertThat(r.getScore()).isEqualTo(85); // 60 + 25
                assertThat(r.getPassed()).isTrue();     // 85 >= 80
                assertThat(r.getReviewStatus()).isEqualTo(ReviewStatus.REVIEW_COMPLETED);
                assertThat(r.getReviewerId()).isEqualTo(REVIEWER_ID);
                assertThat(r.getReviewTime()).isNotNull();
                return true;
            }));
        }

        @Test
        @DisplayName("批改得分 = 满分 — 边界值正常通过")
        void submitReview_scoreEqualsMax_success() {
            ExamRecord record = buildRecord(buildAnswersJson(60));
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(buildPQ(SINGLE_QID, 60), buildPQ(ESSAY_QID, 40)));
            when(questionMapper.selectById(SINGLE_QID)).thenReturn(buildSingle());
            when(questionMapper.selectById(ESSAY_QID)).thenReturn(buildEssay());
            when(examRecordMapper.updateById(any())).thenReturn(1);

            examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 40), REVIEWER_ID, "ADMIN", DEPT_ID);

            verify(examRecordMapper).updateById(argThat((ExamRecord r) -> r.getScore() == 100));
        }

        @Test
        @DisplayName("重复批改幂等 — 以最后一次为准，不报错")
        void submitReview_idempotent_lastWins() {
            // 第一次批改已完成
            java.util.HashMap<Object, Object> essay = new java.util.HashMap<>();
            essay.put("questionId", ESSAY_QID);
            essay.put("answer", "答案");
            essay.put("correct", false);
            essay.put("score", 0);
            essay.put("reviewed", true);
            essay.put("reviewScore", 10);
            java.util.HashMap<Object, Object> single = new java.util.HashMap<>();
            single.put("questionId", SINGLE_QID);
            single.put("answer", "B");
            single.put("correct", true);
            single.put("score", 60);
            // Answers as left by a first review: the essay marked reviewed with reviewScore 10.
            String previousJson = cn.hutool.json.JSONUtil.toJsonStr(List.of(single, essay));

            ExamRecord record = buildRecord(previousJson);
            // A record already marked REVIEW_COMPLETED must still accept a new review.
            record.setReviewStatus(ReviewStatus.REVIEW_COMPLETED);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(buildPQ(SINGLE_QID, 60), buildPQ(ESSAY_QID, 40)));
            when(questionMapper.selectById(SINGLE_QID)).thenReturn(buildSingle());
            when(questionMapper.selectById(ESSAY_QID)).thenReturn(buildEssay());
            when(examRecordMapper.updateById(any())).thenReturn(1);

            // 第二次批改，新分 30 分
            examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 30), REVIEWER_ID, "ADMIN", DEPT_ID);

            // 90 = 60 objective + 30 new essay score; the earlier 10 is replaced, not added, which
            // would have given 100.
            verify(examRecordMapper).updateById(argThat((ExamRecord r) -> r.getScore() == 90));
        }
    }

    @Nested
    @DisplayName("submitReview — 校验失败")
    class SubmitReviewValidationTest {

        @Test
        @DisplayName("分值超出满分 — BAD_REQUEST")
        void submitReview_scoreOutOfRange_throwsException() {
            // The essay's paper score is 40 and the DTO below gives 41, one point over.
            ExamRecord record = buildRecord(buildAnswersJson(60));
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(buildPQ(SINGLE_QID, 60), buildPQ(ESSAY_QID, 40)));
            when(questionMapper.selectById(SINGLE_QID)).thenReturn(buildSingle());
            when(questionMapper.selectById(ESSAY_QID)).thenReturn(buildEssay());

            // The thrown BusinessException's message must contain the full-mark range wording;
            // updateById is not stubbed in this test.
            assertThatThrownBy(() ->
                    examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 41), REVIEWER_ID, "ADMIN", DEPT_ID))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("满分范围");
        }

        @Test
        @DisplayName("LECTURER 批改他部门记录 — FORBIDDEN")
        void submitReview_lecturerWrongDept_throwsForbidden() {
            // The exam is in department 1 while the LECTURER caller passes department 2, so the
            // call must fail with the FORBIDDEN code; no paper or question lookups are stubbed for
            // this case.
            ExamRecord record = buildRecord(buildAnswersJson(60));
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);

            Exam examOtherDept = buildExam();
            examOtherDept.setDepartmentId(DEPT_ID); // departmentId 与调用方部门不同，模拟跨部门操作
            when(examMapper.selectById(EXAM_ID)).thenReturn(examOtherDept);

            assertThatThrownBy(() ->
                    examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 20), REVIEWER_ID, "LECTURER", 2L))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(e -> assertThat(((BusinessException) e).getCode()).isEqualTo(ResultCode.FORBIDDEN.getCode()));
        }

        @Test
        @DisplayName("LECTURER 批改本部门记录 — 成功")
        void submitReview_lecturerSameDept_success() {
            // Same data as the mismatch case, but the caller's department equals the exam's, so
            // the LECTURER completes the review.
            ExamRecord record = buildRecord(buildAnswersJson(60));
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(buildPQ(SINGLE_QID, 60), buildPQ(ESSAY_QID, 40)));
            when(questionMapper.selectById(SINGLE_QID)).thenReturn(buildSingle());
            when(questionMapper.selectById(ESSAY_QID)).thenReturn(buildEssay());
            when(examRecordMapper.updateById(any())).thenReturn(1);

            assertThatCode(() ->
                    examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 20), REVIEWER_ID, "LECTURER", DEPT_ID))
                    .doesNotThrowAnyException();
        }

        @Test
        @DisplayName("ADMIN 批改任意部门 — 成功")
        void submitReview_adminAllDept_success() {
            // Caller department 999 differs from the exam's, yet ADMIN must succeed, so the
            // department rule holds back LECTURER but not ADMIN.
            ExamRecord record = buildRecord(buildAnswersJson(60));
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(record);
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(buildPQ(SINGLE_QID, 60), buildPQ(ESSAY_QID, 40)));
            when(questionMapper.selectById(SINGLE_QID)).thenReturn(buildSingle());
            when(questionMapper.selectById(ESSAY_QID)).thenReturn(buildEssay());
            when(examRecordMapper.updateById(any())).thenReturn(1);

            assertThatCode(() ->
                    examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 20), REVIEWER_ID, "ADMIN", 999L))
                    .doesNotThrowAnyException();
        }

        @Test
        @DisplayName("记录不存在 — EXAM_RECORD_NOT_FOUND")
        void submitReview_recordNotFound_throwsException() {
            // A null record must surface as a BusinessException carrying EXAM_RECORD_NOT_FOUND's
            // code; none of the other lookups are stubbed.
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(null);

            assertThatThrownBy(() ->
                    examRecordService.submitReview(RECORD_ID, buildDto(ESSAY_QID, 10), REVIEWER_ID, "ADMIN", DEPT_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(e -> assertThat(((BusinessException) e).getCode())
                            .isEqualTo(ResultCode.EXAM_RECORD_NOT_FOUND.getCode()));
        }
    }

}
