/*
 * Exercises submitExam of ExamTakingServiceImpl in isolation. Mockito mocks replace the six
 * mappers, and a spied real ObjectMapper is injected alongside them. Each test stubs the lookup
 * chain from exam record to exam, then paper, paper questions and questions, and calls submitExam
 * once. The shared builders link those objects through the fixed ID constants, so each selectById
 * stub answers exactly the ID the next lookup asks for. Objective-only papers are expected to be
 * scored and judged pass or fail at once and to reach the ranking query. Papers with an essay are
 * expected to count only objective points, leave passed and rank null, store PENDING_REVIEW and
 * skip ranking.
 */
package com.dradatro.training.module.student.service;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.enums.ReviewStatus;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.ExamTargetMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.student.dto.request.ExamAnswerSaveRequest;
import com.dradatro.training.module.student.dto.request.ExamSubmitRequest;
import com.dradatro.training.module.student.dto.response.ExamSubmitResponse;
import com.dradatro.training.module.student.service.impl.ExamTakingServiceImpl;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * submitExam 简答题判分单元测试
 * <p>
 * 覆盖以下场景：
 * [1] 含简答题试卷 → submit 后 review_status=PENDING_REVIEW，passed 字段为 null，response 的 passed/rank 为 null
 * [2] 总分只含客观题得分，简答题 score=0
 * [3] 简答题 AnswerDetail：correct=false, score=0, reviewed=false, reviewScore=null, analysis=null
 * [4] 提交后不触发排名计算
 * [5] review_status 随考试记录写入（含 PENDING_REVIEW）
 * [6] 无简答题试卷：passed 正常判断，review_status=NO_REVIEW_NEEDED
 * [7] 原有客观题判分逻辑不受影响（回归测试）
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("submitExam 简答题判分逻辑测试")
class ExamTakingSubmitEssayTest {

    /**
     * Any call a test does not stub returns Mockito defaults: null for objects, 0 for numbers and
     * an empty list for List results. MockitoExtension uses strict stubs by default, so a stub
     * that submitExam never calls fails the test. Each test therefore stubs only the calls its
     * path reaches.
     */
    @Mock private ExamMapper examMapper;
    @Mock private ExamRecordMapper examRecordMapper;
    /**
     * No test stubs this mapper, so any call submitExam makes on it gets the default answers.
     */
    @Mock private ExamTargetMapper examTargetMapper;
    @Mock private PaperMapper paperMapper;
    @Mock private PaperQuestionMapper paperQuestionMapper;
    @Mock private QuestionMapper questionMapper;
    @Spy  private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Before each test, Mockito constructs the service and injects the mocks and the spy above.
     * Every test method gets fresh instances, so stubs never carry over between tests.
     */
    @InjectMocks
    private ExamTakingServiceImpl examTakingService;

    // ── 公共测试数据 ──────────────────────────────────────────
    private static final Long USER_ID   = 1L;
    /**
     * buildRecord points at EXAM_ID and buildExam at PAPER_ID, and every selectById stub is keyed
     * on these same values. A lookup with any other ID would get null from the mock.
     */
    private static final Long EXAM_ID   = 100L;
    private static final Long PAPER_ID  = 200L;
    private static final Long RECORD_ID = 300L;

    /**
     * The window starts one hour before and ends two hours after the moment this builder runs. A
     * submission made during the test therefore falls inside it.
     */
    private Exam buildExam() {
        Exam e = new Exam();
        e.setId(EXAM_ID);
        e.setPaperId(PAPER_ID);
        // 考试已开始、未结束
        e.setStartTime(LocalDateTime.now().minusHours(1));
        e.setEndTime(LocalDateTime.now().plusHours(2));
        return e;
    }

    /**
     * Total score is fixed at 100 and duration at 60, and only the pass line varies. Most tests
     * use 60; the multiple-choice regression test uses 40, which its expected score of 50 clears.
     */
    private Paper buildPaper(int passScore) {
        Paper p = new Paper();
        p.setId(PAPER_ID);
        p.setTotalScore(100);
        p.setPassScore(passScore);
        p.setDuration(60);
        return p;
    }

    /**
     * An IN_PROGRESS record for USER_ID, started ten minutes ago, well inside the 60-minute
     * duration from buildPaper. Every test submits this record by RECORD_ID.
     */
    private ExamRecord buildRecord() {
        ExamRecord r = new ExamRecord();
        r.setId(RECORD_ID);
        r.setExamId(EXAM_ID);
        r.setUserId(USER_ID);
        r.setStatus(ExamRecordStatus.IN_PROGRESS);
        r.setStartTime(LocalDateTime.now().minusMinutes(10));
        r.setVersion(0);
        return r;
    }

    /**
     * 构建单选题题目（客观题）
     */
    private Question buildSingle(Long id, String answer, int score) {
        // Only the Question is returned. Its answer string is the key a submitted option is
        // compared with, e.g. "B" in the single-choice tests. The points a question carries in
        // these tests come from the matching buildPQ row.
        Question q = new Question();
        q.setId(id);
        q.setType(QuestionType.SINGLE);
        q.setAnswer(answer);
        q.setAnalysis("解析" + id);
        PaperQuestion pq = new PaperQuestion();
        pq.setQuestionId(id);
        pq.setPaperId(PAPER_ID);
        pq.setScore(score);
        return q;
    }

    /**
     * 构建简答题
     */
    private Question buildEssay(Long id) {
        // The reference answer and analysis are filled in, yet the essay-detail test still expects
        // a null analysis for this question in the submit response.
        Question q = new Question();
        q.setId(id);
        q.setType(QuestionType.ESSAY);
        q.setAnswer("参考答案" + id);
        q.setAnalysis("参考解析" + id);
        return q;
    }

    /**
     * The row reuses the question ID as its own ID. Its score is what the question is worth on the
     * paper, e.g. 70 makes a correct single answer total 70 in the first test.
     */
    private PaperQuestion buildPQ(Long questionId, int score) {
        PaperQuestion pq = new PaperQuestion();
        pq.setId(questionId);
        pq.setPaperId(PAPER_ID);
        pq.setQuestionId(questionId);
        pq.setScore(score);
        return pq;
    }

    private ExamSubmitRequest buildRequest(
            List<ExamAnswerSaveRequest.AnswerItem> answers) {
        ExamSubmitRequest req = new ExamSubmitRequest();
        req.setAnswers(answers);
        return req;
    }

    /**
     * Answers are plain strings, and multiple-choice picks are comma-separated, as in "C,A,B".
     */
    private ExamAnswerSaveRequest.AnswerItem answerItem(Long qId, String answer) {
        ExamAnswerSaveRequest.AnswerItem item = new ExamAnswerSaveRequest.AnswerItem();
        item.setQuestionId(qId);
        item.setAnswer(answer);
        return item;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 无简答题试卷（保持原有行为）
    // ─────────────────────────────────────────────────────────────────────────
    @Nested
    @DisplayName("无简答题试卷（原有行为不变）")
    class NoEssayTest {

        @Test
        @DisplayName("纯客观题 — 自动判分，passed 正确，review_status=NO_REVIEW_NEEDED")
        void submit_noEssay_autoScoreAndNoReviewNeeded() {
            // Arrange
            Question single = buildSingle(1L, "B", 70);
            // Worked case: answer B matches the key and earns the row's 70 points. Since 70 is
            // above the pass score of 60 from buildPaper(60), passed is expected to be true.
            PaperQuestion pq = buildPQ(1L, 70);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            // These stubs match any wrapper or ID list, so the service's query conditions are not
            // checked here; only the returned rows matter.
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single));
            // Reports one affected row for any entity and wrapper passed to update.
            when(examRecordMapper.update(any(), any())).thenReturn(1);
            // 排名计算的 selectList 也走 examRecordMapper，放行即可
            when(examRecordMapper.selectList(any())).thenReturn(new ArrayList<>());

            // Act
            ExamSubmitResponse resp = examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(answerItem(1L, "B")))
            );

            // Assert
            assertThat(resp.getScore()).isEqualTo(70);
            assertThat(resp.getPassed()).isTrue();
            // The argThat matcher below inspects the record entity handed to update. A verify with
            // no count also requires that update was called exactly once with a matching entity.
            assertThat(resp.getReviewStatus()).isEqualTo("NO_REVIEW_NEEDED");

            // record 写入 review_status=NO_REVIEW_NEEDED 且 passed=true
            verify(examRecordMapper).update(
                argThat(saved -> ReviewStatus.NO_REVIEW_NEEDED.equals(saved.getReviewStatus())
                               && Boolean.TRUE.equals(saved.getPassed())),
                any(LambdaUpdateWrapper.class)
            );
        }

        @Test
        @DisplayName("纯客观题 — 答错，passed=false，排名被触发")
        void submit_noEssay_wrongAnswer_passedFalse() {
            Question single = buildSingle(1L, "B", 70);
            // Answering A to a question keyed B scores 0, below the pass score of 60. Passed is
            // therefore false, while the review status stays NO_REVIEW_NEEDED.
            PaperQuestion pq = buildPQ(1L, 70);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single));
            when(examRecordMapper.update(any(), any())).thenReturn(1);
            // Required here too, since the later verify expects the ranking query to run even on a
            // failing score. Strict stubbing would also reject this stub if it went unused.
            when(examRecordMapper.selectList(any())).thenReturn(new ArrayList<>());

            ExamSubmitResponse resp = examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(answerItem(1L, "A")))  // 错误答案（正确答案是 B）
            );

            assertThat(resp.getScore()).isEqualTo(0);
            assertThat(resp.getPassed()).isFalse();
            assertThat(resp.getReviewStatus()).isEqualTo("NO_REVIEW_NEEDED");

            // 客观题提交触发排名计算（selectList 被调用）
            verify(examRecordMapper, atLeastOnce()).selectList(any());
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 含简答题试卷
    // ─────────────────────────────────────────────────────────────────────────
    @Nested
    @DisplayName("含简答题试卷")
    class WithEssayTest {

        @Test
        @DisplayName("含简答题 — review_status=PENDING_REVIEW，passed=null")
        void submit_withEssay_pendingReview_passedNull() {
            // Arrange：1 道客观题 + 1 道简答题
            Question single = buildSingle(1L, "B", 60);
            // Two rows: 60 objective points plus 40 essay points, together the paper's total of
            // 100.
            Question essay  = buildEssay(5L);
            PaperQuestion pq1 = buildPQ(1L, 60);
            PaperQuestion pq2 = buildPQ(5L, 40);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq1, pq2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single, essay));
            // No selectList stub in the essay tests, because the ranking query is not expected on
            // this path.
            when(examRecordMapper.update(any(), any())).thenReturn(1);

            // 客户端提交：客观题答对，简答题有文本答案
            ExamSubmitResponse resp = examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(
                    answerItem(1L, "B"),
                    answerItem(5L, "高速公路救援时应在车后150米放置警示牌...")
                ))
            );

            // passed 字段为 null（待人工复核）
            assertThat(resp.getReviewStatus()).isEqualTo("PENDING_REVIEW");
            // The objective part alone reaches the pass score of 60, yet passed is still expected
            // to be null while the essay awaits review. Rank is null as well.
            assertThat(resp.getPassed()).isNull();
            assertThat(resp.getRank()).isNull();
        }

        @Test
        @DisplayName("含简答题 — 总分只含客观题得分，简答题 score=0")
        void submit_withEssay_objectiveScoreOnly() {
            Question single = buildSingle(1L, "B", 60);
            Question essay  = buildEssay(5L);
            PaperQuestion pq1 = buildPQ(1L, 60);
            PaperQuestion pq2 = buildPQ(5L, 40);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq1, pq2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single, essay));
            when(examRecordMapper.update(any(), any())).thenReturn(1);

            // Worked total: the single-choice answer B earns 60 and the essay earns 0 until
            // reviewed. The response score is therefore 60, not a figure out of the full 100.
            ExamSubmitResponse resp = examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(
                    answerItem(1L, "B"),   // 客观题满分
                    answerItem(5L, "文本答案") // 简答题
                ))
            );

            // score 只含客观题得分（60），简答题 score=0
            assertThat(resp.getScore()).isEqualTo(60);
        }

        @Test
        @DisplayName("含简答题 — 简答题 AnswerDetail：correct=false, score=0, reviewed=false")
        void submit_withEssay_essayDetailDefaultValues() {
            Question single = buildSingle(1L, "B", 60);
            Question essay  = buildEssay(5L);
            PaperQuestion pq1 = buildPQ(1L, 60);
            PaperQuestion pq2 = buildPQ(5L, 40);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq1, pq2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single, essay));
            when(examRecordMapper.update(any(), any())).thenReturn(1);

            ExamSubmitResponse resp = examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(
                    answerItem(1L, "B"),
                    answerItem(5L, "文本答案")
                ))
            );

            // 找到简答题的 AnswerDetail
            ExamSubmitResponse.AnswerDetail essayDetail = resp.getAnswers().stream()
                .filter(d -> d.getQuestionId().equals(5L))
                .findFirst()
                .orElseThrow();

            // orElseThrow above fails the test if the response has no entry for question 5.
            // Although the essay was answered with text, it is expected to report correct false,
            // score 0 and reviewed false. Its reviewScore and analysis are both expected to be
            // null.
            assertThat(essayDetail.getCorrect()).isFalse();
            assertThat(essayDetail.getScore()).isEqualTo(0);
            assertThat(essayDetail.getReviewed()).isFalse();
            assertThat(essayDetail.getReviewScore()).isNull();
            assertThat(essayDetail.getAnalysis()).isNull();
        }

        @Test
        @DisplayName("含简答题 — 提交后不触发排名计算（selectList 仅被 gradeExam 调用）")
        void submit_withEssay_rankNotTriggered() {
            Question single = buildSingle(1L, "B", 60);
            Question essay  = buildEssay(5L);
            PaperQuestion pq1 = buildPQ(1L, 60);
            PaperQuestion pq2 = buildPQ(5L, 40);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq1, pq2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single, essay));
            when(examRecordMapper.update(any(), any())).thenReturn(1);

            // The response is ignored; the only check is that examRecordMapper.selectList is never
            // reached for this paper.
            examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(
                    answerItem(1L, "B"),
                    answerItem(5L, "文本答案")
                ))
            );

            // 含简答题试卷：提交时不调用 selectList
            verify(examRecordMapper, never()).selectList(any());
        }

        @Test
        @DisplayName("含简答题 — record 写入 review_status=PENDING_REVIEW, passed=null")
        void submit_withEssay_recordPersisted() {
            Question single = buildSingle(1L, "B", 60);
            Question essay  = buildEssay(5L);
            PaperQuestion pq1 = buildPQ(1L, 60);
            PaperQuestion pq2 = buildPQ(5L, 40);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(60));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq1, pq2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(single, essay));
            when(examRecordMapper.update(any(), any())).thenReturn(1);

            // The matcher requires PENDING_REVIEW, a null passed and a score of 60 on the same
            // update call, so the stored record agrees with the response asserted in the earlier
            // essay tests.
            examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(
                    answerItem(1L, "B"),
                    answerItem(5L, "文本答案")
                ))
            );

            // 验证 update 被调用时，传入了 review_status=PENDING_REVIEW、passed=null 且 score=60
            verify(examRecordMapper).update(
                argThat(saved -> ReviewStatus.PENDING_REVIEW.equals(saved.getReviewStatus())
                               && saved.getPassed() == null
                               && saved.getScore() == 60),
                any(LambdaUpdateWrapper.class)
            );
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // 客观题判分逻辑不受影响（回归测试）
    // ─────────────────────────────────────────────────────────────────────────
    @Nested
    @DisplayName("客观题判分逻辑不受影响（回归测试）")
    class ObjectiveRegressionTest {

        @Test
        @DisplayName("客观题判分逻辑不变 — 多选题顺序不敏感")
        void submit_multipleChoice_orderInsensitive() {
            // The key is A,B,C, and the submitted C,A,B lists the same options in a different
            // order. It is expected to earn the full 50 points, above the pass line of 40.
            Question multi = new Question();
            multi.setId(2L);
            multi.setType(QuestionType.MULTIPLE);
            multi.setAnswer("A,B,C");
            multi.setAnalysis("解析");
            PaperQuestion pq = buildPQ(2L, 50);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(buildRecord());
            when(examMapper.selectById(EXAM_ID)).thenReturn(buildExam());
            when(paperMapper.selectById(PAPER_ID)).thenReturn(buildPaper(40));
            when(paperQuestionMapper.selectList(any())).thenReturn(List.of(pq));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(List.of(multi));
            when(examRecordMapper.update(any(), any())).thenReturn(1);
            // The paper is objective-only, so the ranking query runs and this stub is used.
            when(examRecordMapper.selectList(any())).thenReturn(new ArrayList<>());

            // 答案无序，仍应判对
            ExamSubmitResponse resp = examTakingService.submitExam(
                USER_ID, RECORD_ID,
                buildRequest(List.of(answerItem(2L, "C,A,B")))
            );

            assertThat(resp.getScore()).isEqualTo(50);
            assertThat(resp.getPassed()).isTrue();
        }
    }
}
