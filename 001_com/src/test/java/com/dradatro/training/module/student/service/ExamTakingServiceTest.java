/*
 * Unit tests for the student exam-taking service, run against ExamTakingServiceImpl with every
 * mapper replaced by a Mockito mock and a real Jackson ObjectMapper spied in, so stored answer
 * JSON is really parsed and written. Before each test, setUp rebuilds one in-progress exam, a
 * 60-minute paper worth 100 with pass mark 60, an in-progress record and two questions worth 50
 * points each. Nested classes group the tests for starting, resuming, saving, user submission,
 * system submission, ranking and record lookup. Each test stubs the mapper reads its path needs,
 * calls one service method, then checks the returned DTO, the BusinessException code, or the
 * entity handed to insert, updateById or update.
 */
package com.dradatro.training.module.student.service;

import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ExamStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.enums.SubmitSource;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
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
import com.dradatro.training.module.student.dto.response.ExamStartResponse;
import com.dradatro.training.module.student.dto.response.ExamSubmitResponse;
import com.dradatro.training.module.student.service.impl.ExamTakingServiceImpl;
import com.dradatro.training.module.student.vo.ExamRecordVO;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyList;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 考试答题服务测试
 * 测试覆盖：开始考试、继续考试、保存答案、提交试卷、系统自动交卷
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("考试答题服务测试")
class ExamTakingServiceTest {

    /**
     * Exam lookup by id; every service path that needs the exam's time window, paper id or attempt
     * limit reads it through this mock.
     */
    @Mock
    private ExamMapper examMapper;
    
    /**
     * Record mapper; it serves the in-progress lookup, the attempt count, the insert, the answer
     * save, the conditional submit update and the record list used for ranking, so most tests stub
     * several of its methods.
     */
    @Mock
    private ExamRecordMapper examRecordMapper;
    
    /**
     * Injected so the service can be built, but no test here stubs it, so any call returns
     * Mockito's default empty value.
     */
    @Mock
    private ExamTargetMapper examTargetMapper;
    
    /**
     * Supplies the paper whose duration, total score and pass score drive the response fields and
     * the timeout check.
     */
    @Mock
    private PaperMapper paperMapper;
    
    /**
     * Returns the paper-to-question links (question id, score, sort order) that the tests feed
     * into the question batch lookup and into scoring.
     */
    @Mock
    private PaperQuestionMapper paperQuestionMapper;
    
    /**
     * Returns full question rows for a batch of ids; the tests stub it with anyList, so the exact
     * ids requested are not checked.
     */
    @Mock
    private QuestionMapper questionMapper;

    /**
     * A spy wrapping a real ObjectMapper, so the saved-answer JSON strings on records are really
     * deserialized and the answers written by saveAnswers are really serialized, while the mapper
     * can still be injected like the mocks.
     */
    @Spy
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Mockito builds the service and injects the mocks and the spy above into it, matching them by
     * type.
     */
    @InjectMocks
    private ExamTakingServiceImpl examTakingService;

    /**
     * The fixtures below are reassigned in setUp before every test, so a test may mutate them
     * (status, user id, start time) without affecting the others.
     */
    private Exam mockExam;
    private Paper mockPaper;
    private ExamRecord mockRecord;
    private Question mockSingleQuestion;
    private Question mockMultipleQuestion;
    private PaperQuestion mockPaperQuestion1;
    private PaperQuestion mockPaperQuestion2;

    /**
     * USER_ID and DEPARTMENT_ID share the value 1L, and the ranking tests reuse 1L as the user
     * being ranked.
     */
    private static final Long USER_ID = 1L;
    private static final Long DEPARTMENT_ID = 1L;
    private static final Long EXAM_ID = 100L;
    private static final Long PAPER_ID = 200L;
    private static final Long RECORD_ID = 300L;

    /**
     * Runs before each test and rebuilds every fixture from scratch; the default state is a valid,
     * open exam with an in-progress record that still has time left.
     */
    @BeforeEach
    void setUp() {
        // Setup mock exam
        mockExam = new Exam();
        mockExam.setId(EXAM_ID);
        mockExam.setTitle("安全规范考试");
        mockExam.setDescription("高速公路救援安全规范考核");
        mockExam.setPaperId(PAPER_ID);
        mockExam.setDepartmentId(DEPARTMENT_ID);
        mockExam.setStatus(ExamStatus.IN_PROGRESS);
        // The window runs from one hour ago to two hours ahead, so now lies inside it; the
        // not-started and ended tests each move one bound past now.
        mockExam.setStartTime(LocalDateTime.now().minusHours(1));
        mockExam.setEndTime(LocalDateTime.now().plusHours(2));
        // With 3 allowed attempts, a prior-attempt count of 0 lets a start through and a count of
        // 3 is rejected.
        mockExam.setMaxAttempts(3);

        // Setup mock paper
        mockPaper = new Paper();
        mockPaper.setId(PAPER_ID);
        mockPaper.setTitle("安全规范试卷");
        // Duration is measured in minutes from the record's start time, as the timeout test relies
        // on.
        mockPaper.setDuration(60);
        // Total 100 with pass mark 60: a score of 100 passes and 50 fails.
        mockPaper.setTotalScore(100);
        mockPaper.setPassScore(60);

        // Setup mock exam record
        mockRecord = new ExamRecord();
        mockRecord.setId(RECORD_ID);
        mockRecord.setExamId(EXAM_ID);
        mockRecord.setUserId(USER_ID);
        mockRecord.setAttemptNo(1);
        mockRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
        // Thirty minutes elapsed against a 60-minute paper leaves time remaining, so the resume,
        // save and submit tests are not rejected as timed out.
        mockRecord.setStartTime(LocalDateTime.now().minusMinutes(30));
        // Starting version for the record; the submit tests decide whether the conditional update
        // succeeds only through the stubbed row count.
        mockRecord.setVersion(0);

        // Setup mock single choice question
        mockSingleQuestion = new Question();
        mockSingleQuestion.setId(1L);
        mockSingleQuestion.setType(QuestionType.SINGLE);
        mockSingleQuestion.setContent("高速公路救援作业时，警示标志应放置在多远处？");
        // Options are a JSON array of key/value pairs, and the stored answer is the option key, so
        // the single-choice test answer "B" must match exactly.
        mockSingleQuestion.setOptions("[{\"key\":\"A\",\"value\":\"50米\"},{\"key\":\"B\",\"value\":\"150米\"},{\"key\":\"C\",\"value\":\"200米\"},{\"key\":\"D\",\"value\":\"100米\"}]");
        mockSingleQuestion.setAnswer("B");
        mockSingleQuestion.setAnalysis("根据规定，高速公路救援时警示标志应放置在150米处");

        // Setup mock multiple choice question
        mockMultipleQuestion = new Question();
        mockMultipleQuestion.setId(2L);
        mockMultipleQuestion.setType(QuestionType.MULTIPLE);
        mockMultipleQuestion.setContent("以下哪些是救援作业必备的防护装备？");
        mockMultipleQuestion.setOptions("[{\"key\":\"A\",\"value\":\"反光背心\"},{\"key\":\"B\",\"value\":\"安全帽\"},{\"key\":\"C\",\"value\":\"手套\"},{\"key\":\"D\",\"value\":\"普通衣服\"}]");
        // The multiple-choice answer lists option keys joined by commas; the order test shows that
        // answers with the same keys in another order, such as "C,A,B", still count as correct.
        mockMultipleQuestion.setAnswer("A,B,C");
        mockMultipleQuestion.setAnalysis("救援作业必须穿戴反光背心、安全帽和手套");

        // Setup paper questions
        mockPaperQuestion1 = new PaperQuestion();
        mockPaperQuestion1.setId(1L);
        mockPaperQuestion1.setPaperId(PAPER_ID);
        mockPaperQuestion1.setQuestionId(1L);
        // The two links carry 50 points each, summing to the paper's total of 100, which the
        // full-score and partial-score tests rely on.
        mockPaperQuestion1.setScore(50);
        // Sort orders 1 and 2 follow the question ids, matching the order in which questions and
        // answers are returned by the stubs and read back by index.
        mockPaperQuestion1.setSortOrder(1);

        mockPaperQuestion2 = new PaperQuestion();
        mockPaperQuestion2.setId(2L);
        mockPaperQuestion2.setPaperId(PAPER_ID);
        mockPaperQuestion2.setQuestionId(2L);
        mockPaperQuestion2.setScore(50);
        mockPaperQuestion2.setSortOrder(2);
    }

    // ==================== 开始考试测试 ====================

    @Nested
    @DisplayName("开始考试测试")
    class StartExamTest {

        /**
         * First start with no open record: the attempt count of 0 means this should become attempt
         * 1, a new record is inserted, and the response carries paper metadata and both questions.
         */
        @Test
        @DisplayName("正常开始考试 - 应创建考试记录并返回试题")
        void startExam_Normal_CreatesRecordAndReturnsQuestions() {
            // Given
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            // Both record queries use any(), so the stubs do not separate the in-progress lookup
            // from other selectOne calls; null means no record to resume.
            when(examRecordMapper.selectOne(any())).thenReturn(null); // No in-progress record
            when(examRecordMapper.selectCount(any())).thenReturn(0L); // First attempt
            when(examRecordMapper.insert(any())).thenReturn(1);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion1, mockPaperQuestion2));
            // Both questions come back in one batch so that the response holds exactly two
            // entries.
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockSingleQuestion, mockMultipleQuestion));

            // When
            ExamStartResponse response = examTakingService.startExam(USER_ID, DEPARTMENT_ID, EXAM_ID);

            // Then
            assertThat(response).isNotNull();
            assertThat(response.getExamTitle()).isEqualTo("安全规范考试");
            assertThat(response.getDuration()).isEqualTo(60);
            assertThat(response.getTotalScore()).isEqualTo(100);
            assertThat(response.getPassScore()).isEqualTo(60);
            assertThat(response.getQuestions()).hasSize(2);
            
            // The assertions run inside the matcher, so a mismatch throws a clear AssertionError
            // during verification rather than a generic argument mismatch; returning true accepts
            // the captured record.
            verify(examRecordMapper).insert(argThat(record -> {
                assertThat(record.getExamId()).isEqualTo(EXAM_ID);
                assertThat(record.getUserId()).isEqualTo(USER_ID);
                assertThat(record.getAttemptNo()).isEqualTo(1);
                assertThat(record.getStatus()).isEqualTo(ExamRecordStatus.IN_PROGRESS);
                return true;
            }));
        }

        /**
         * Start time one hour ahead of now puts the current moment before the window, which must
         * be reported with the EXAM_NOT_STARTED code.
         */
        @Test
        @DisplayName("考试未开始 - 应抛出EXAM_NOT_STARTED异常")
        void startExam_NotStarted_ThrowsException() {
            // Given
            mockExam.setStartTime(LocalDateTime.now().plusHours(1)); // Start in future
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);

            // When & Then
            assertThatThrownBy(() -> examTakingService.startExam(USER_ID, DEPARTMENT_ID, EXAM_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_NOT_STARTED.getCode());
                    });
        }

        /**
         * End time one hour ago puts now after the window, which must map to the EXAM_ENDED code.
         */
        @Test
        @DisplayName("考试已结束 - 应抛出EXAM_ENDED异常")
        void startExam_Ended_ThrowsException() {
            // Given
            mockExam.setEndTime(LocalDateTime.now().minusHours(1)); // End in past
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);

            // When & Then
            assertThatThrownBy(() -> examTakingService.startExam(USER_ID, DEPARTMENT_ID, EXAM_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_ENDED.getCode());
                    });
        }

        /**
         * No record to resume and 3 prior attempts against a limit of 3 means no attempt is left,
         * so EXAM_ATTEMPTS_EXCEEDED is expected instead of a new record.
         */
        @Test
        @DisplayName("考试次数已用完 - 应抛出EXAM_ATTEMPTS_EXCEEDED异常")
        void startExam_AttemptsExceeded_ThrowsException() {
            // Given
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(examRecordMapper.selectOne(any())).thenReturn(null); // No in-progress
            when(examRecordMapper.selectCount(any())).thenReturn(3L); // Already 3 attempts

            // When & Then
            assertThatThrownBy(() -> examTakingService.startExam(USER_ID, DEPARTMENT_ID, EXAM_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_ATTEMPTS_EXCEEDED.getCode());
                    });
        }

        /**
         * When an in-progress record exists, startExam must resume it: the response reuses record
         * id 300, its stored answers come back parsed into objects, and no new record is inserted.
         */
        @Test
        @DisplayName("有进行中的考试 - 应返回断点续考数据")
        void startExam_HasInProgress_ReturnsContinueData() {
            // Given
            mockRecord.setAnswers("[{\"questionId\":1,\"answer\":\"B\"}]");
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(examRecordMapper.selectOne(any())).thenReturn(mockRecord); // Has in-progress
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion1, mockPaperQuestion2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockSingleQuestion, mockMultipleQuestion));

            // When
            ExamStartResponse response = examTakingService.startExam(USER_ID, DEPARTMENT_ID, EXAM_ID);

            // Then
            assertThat(response).isNotNull();
            assertThat(response.getRecordId()).isEqualTo(RECORD_ID);
            assertThat(response.getSavedAnswers()).isNotNull();
            assertThat(response.getSavedAnswers()).hasSize(1);
            assertThat(response.getSavedAnswers().get(0).getQuestionId()).isEqualTo(1L);
            assertThat(response.getSavedAnswers().get(0).getAnswer()).isEqualTo("B");
            
            // Proves the resume branch does not consume an attempt by creating a second record.
            verify(examRecordMapper, never()).insert(any());
        }
    }

    // ==================== 继续考试测试 ====================

    @Nested
    @DisplayName("继续考试测试")
    class ContinueExamTest {

        /**
         * Resuming by record id returns the same question set as a fresh start plus the one saved
         * answer decoded from the record's JSON.
         */
        @Test
        @DisplayName("正常继续考试 - 应返回考试数据和已保存答案")
        void continueExam_Normal_ReturnsData() {
            // Given
            mockRecord.setAnswers("[{\"questionId\":1,\"answer\":\"B\"}]");
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion1, mockPaperQuestion2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockSingleQuestion, mockMultipleQuestion));

            // When
            ExamStartResponse response = examTakingService.continueExam(USER_ID, EXAM_ID, RECORD_ID);

            // Then
            assertThat(response).isNotNull();
            assertThat(response.getRecordId()).isEqualTo(RECORD_ID);
            assertThat(response.getQuestions()).hasSize(2);
            assertThat(response.getSavedAnswers()).hasSize(1);
        }

        /**
         * Id 999 has no row, so the lookup returns null and the service must answer
         * EXAM_RECORD_NOT_FOUND rather than fail on a null record.
         */
        @Test
        @DisplayName("考试记录不存在 - 应抛出EXAM_RECORD_NOT_FOUND异常")
        void continueExam_RecordNotFound_ThrowsException() {
            // Given
            when(examRecordMapper.selectById(999L)).thenReturn(null);

            // When & Then
            assertThatThrownBy(() -> examTakingService.continueExam(USER_ID, EXAM_ID, 999L))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_RECORD_NOT_FOUND.getCode());
                    });
        }

        /**
         * A submitted record cannot be reopened; only the record lookup is stubbed, so the test
         * expects the rejection to come from the record's own status.
         */
        @Test
        @DisplayName("考试已提交 - 应抛出EXAM_ALREADY_SUBMITTED异常")
        void continueExam_AlreadySubmitted_ThrowsException() {
            // Given
            mockRecord.setStatus(ExamRecordStatus.SUBMITTED);
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);

            // When & Then
            assertThatThrownBy(() -> examTakingService.continueExam(USER_ID, EXAM_ID, RECORD_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_ALREADY_SUBMITTED.getCode());
                    });
        }

        /**
         * Seventy minutes elapsed against a 60-minute duration means the answering time is used
         * up, so resuming must fail with EXAM_TIMEOUT even though the exam window is still open.
         */
        @Test
        @DisplayName("考试已超时 - 应抛出EXAM_TIMEOUT异常")
        void continueExam_Timeout_ThrowsException() {
            // Given
            mockRecord.setStartTime(LocalDateTime.now().minusMinutes(70)); // 70分钟前开始，已超过60分钟
            // Exam and paper are stubbed because the timeout check needs the paper duration, which
            // is reached through the exam's paper id.
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);

            // When & Then
            assertThatThrownBy(() -> examTakingService.continueExam(USER_ID, EXAM_ID, RECORD_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_TIMEOUT.getCode());
                    });
        }

        /**
         * A record owned by user 999 is rejected with the same code as a missing record, so a
         * caller cannot tell another user's record from one that does not exist.
         */
        @Test
        @DisplayName("非本人考试记录 - 应抛出EXAM_RECORD_NOT_FOUND异常")
        void continueExam_NotOwner_ThrowsException() {
            // Given
            mockRecord.setUserId(999L); // Different user
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);

            // When & Then
            assertThatThrownBy(() -> examTakingService.continueExam(USER_ID, EXAM_ID, RECORD_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_RECORD_NOT_FOUND.getCode());
                    });
        }
    }

    // ==================== 保存答案测试 ====================

    @Nested
    @DisplayName("保存答案测试")
    class SaveAnswersTest {

        /**
         * Saving writes the answers back through updateById; the check is only that the stored
         * JSON contains the questionId field name and that a last-save time was set, not the exact
         * JSON layout.
         */
        @Test
        @DisplayName("正常保存答案 - 应更新答案和最后保存时间")
        void saveAnswers_Normal_UpdatesAnswers() throws JsonProcessingException {
            // Given
            ExamAnswerSaveRequest request = new ExamAnswerSaveRequest();
            List<ExamAnswerSaveRequest.AnswerItem> answers = new ArrayList<>();
            ExamAnswerSaveRequest.AnswerItem item = new ExamAnswerSaveRequest.AnswerItem();
            item.setQuestionId(1L);
            item.setAnswer("B");
            answers.add(item);
            request.setAnswers(answers);

            // The exam and paper lookups are stubbed alongside the record, since saving happens
            // only while the record is within its time limit.
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(examRecordMapper.updateById(any())).thenReturn(1);

            // When
            examTakingService.saveAnswers(USER_ID, RECORD_ID, request);

            // Then
            verify(examRecordMapper).updateById(argThat(record -> {
                assertThat(record.getAnswers()).contains("questionId");
                assertThat(record.getLastSaveTime()).isNotNull();
                return true;
            }));
        }

        /**
         * Saving into a record that is already submitted must be refused with
         * EXAM_ALREADY_SUBMITTED; the empty answer list shows the refusal does not depend on the
         * payload.
         */
        @Test
        @DisplayName("考试已提交后保存 - 应抛出EXAM_ALREADY_SUBMITTED异常")
        void saveAnswers_AlreadySubmitted_ThrowsException() {
            // Given
            mockRecord.setStatus(ExamRecordStatus.SUBMITTED);
            ExamAnswerSaveRequest request = new ExamAnswerSaveRequest();
            request.setAnswers(new ArrayList<>());

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);

            // When & Then
            assertThatThrownBy(() -> examTakingService.saveAnswers(USER_ID, RECORD_ID, request))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_ALREADY_SUBMITTED.getCode());
                    });
        }
    }

    // ==================== 提交试卷测试 ====================

    @Nested
    @DisplayName("提交试卷测试")
    class SubmitExamTest {

        /**
         * Both answers correct: 50 + 50 = 100, which reaches the pass mark of 60, and each
         * per-question result is flagged correct.
         */
        @Test
        @DisplayName("正确答案提交 - 应返回满分")
        void submitExam_AllCorrect_ReturnsFullScore() {
            // Given
            ExamSubmitRequest request = new ExamSubmitRequest();
            List<ExamAnswerSaveRequest.AnswerItem> answers = new ArrayList<>();
            
            ExamAnswerSaveRequest.AnswerItem item1 = new ExamAnswerSaveRequest.AnswerItem();
            item1.setQuestionId(1L);
            item1.setAnswer("B");
            answers.add(item1);
            
            ExamAnswerSaveRequest.AnswerItem item2 = new ExamAnswerSaveRequest.AnswerItem();
            item2.setQuestionId(2L);
            item2.setAnswer("A,B,C");
            answers.add(item2);
            
            request.setAnswers(answers);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion1, mockPaperQuestion2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockSingleQuestion, mockMultipleQuestion));
            // The row count returned by the conditional update decides the outcome: 1 means this
            // call changed the record, 0 means it no longer matched.
            when(examRecordMapper.update(any(), any(LambdaUpdateWrapper.class))).thenReturn(1); // Optimistic lock success
            // After the update the submit path also lists the exam's records; returning just this
            // record keeps any ranking step down to one participant.
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockRecord));

            // When
            ExamSubmitResponse response = examTakingService.submitExam(USER_ID, RECORD_ID, request);

            // Then
            assertThat(response).isNotNull();
            assertThat(response.getScore()).isEqualTo(100);
            assertThat(response.getPassed()).isTrue();
            assertThat(response.getAnswers()).hasSize(2);
            assertThat(response.getAnswers().get(0).getCorrect()).isTrue();
            assertThat(response.getAnswers().get(1).getCorrect()).isTrue();
        }

        /**
         * Question 1 right and question 2 missing option C: 50 + 0 = 50, below the pass mark of
         * 60, so the result is a fail.
         */
        @Test
        @DisplayName("部分正确答案 - 应返回部分得分")
        void submitExam_PartialCorrect_ReturnsPartialScore() {
            // Given
            ExamSubmitRequest request = new ExamSubmitRequest();
            List<ExamAnswerSaveRequest.AnswerItem> answers = new ArrayList<>();
            
            ExamAnswerSaveRequest.AnswerItem item1 = new ExamAnswerSaveRequest.AnswerItem();
            item1.setQuestionId(1L);
            item1.setAnswer("B"); // Correct
            answers.add(item1);
            
            ExamAnswerSaveRequest.AnswerItem item2 = new ExamAnswerSaveRequest.AnswerItem();
            item2.setQuestionId(2L);
            item2.setAnswer("A,B"); // Wrong (missing C)
            answers.add(item2);
            
            request.setAnswers(answers);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion1, mockPaperQuestion2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockSingleQuestion, mockMultipleQuestion));
            when(examRecordMapper.update(any(), any(LambdaUpdateWrapper.class))).thenReturn(1);
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockRecord));

            // When
            ExamSubmitResponse response = examTakingService.submitExam(USER_ID, RECORD_ID, request);

            // Then
            assertThat(response.getScore()).isEqualTo(50); // Only question 1 correct
            assertThat(response.getPassed()).isFalse(); // Below 60 pass score
        }

        /**
         * Only question 2 is on the paper here, and "C,A,B" must be judged equal to the stored
         * "A,B,C", so comparison is by set of keys rather than by string.
         */
        @Test
        @DisplayName("多选题答案顺序不同 - 应判定为正确")
        void submitExam_MultipleAnswerDifferentOrder_Correct() {
            // Given
            ExamSubmitRequest request = new ExamSubmitRequest();
            List<ExamAnswerSaveRequest.AnswerItem> answers = new ArrayList<>();
            
            ExamAnswerSaveRequest.AnswerItem item = new ExamAnswerSaveRequest.AnswerItem();
            item.setQuestionId(2L);
            item.setAnswer("C,A,B"); // Different order but same options
            answers.add(item);
            
            request.setAnswers(answers);

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion2));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockMultipleQuestion));
            when(examRecordMapper.update(any(), any(LambdaUpdateWrapper.class))).thenReturn(1);
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockRecord));

            // When
            ExamSubmitResponse response = examTakingService.submitExam(USER_ID, RECORD_ID, request);

            // Then
            assertThat(response.getAnswers().get(0).getCorrect()).isTrue();
        }

        /**
         * An empty answer list and no paper questions keep scoring trivial, so the only thing
         * under test is that an update touching 0 rows is reported as EXAM_ALREADY_SUBMITTED.
         */
        @Test
        @DisplayName("乐观锁冲突 - 应抛出EXAM_ALREADY_SUBMITTED异常")
        void submitExam_OptimisticLockConflict_ThrowsException() {
            // Given
            ExamSubmitRequest request = new ExamSubmitRequest();
            request.setAnswers(new ArrayList<>());

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(new ArrayList<>());
            when(examRecordMapper.update(any(), any(LambdaUpdateWrapper.class))).thenReturn(0); // Optimistic lock failure

            // When & Then
            assertThatThrownBy(() -> examTakingService.submitExam(USER_ID, RECORD_ID, request))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(throwable -> {
                        BusinessException be = (BusinessException) throwable;
                        assertThat(be.getCode()).isEqualTo(ResultCode.EXAM_ALREADY_SUBMITTED.getCode());
                    });
        }
    }

    // ==================== 系统自动交卷测试 ====================

    @Nested
    @DisplayName("系统自动交卷测试")
    class SubmitBySystemTest {

        /**
         * submitBySystem takes only a record id and an int, so the answers it grades can only come
         * from the record's stored JSON; the second argument is 0 in every call in this class.
         */
        @Test
        @DisplayName("系统自动交卷成功 - 应返回true")
        void submitBySystem_Success_ReturnsTrue() {
            // Given
            mockRecord.setAnswers("[{\"questionId\":1,\"answer\":\"B\"}]");
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(Arrays.asList(mockPaperQuestion1));
            when(questionMapper.selectBatchIds(anyList())).thenReturn(Arrays.asList(mockSingleQuestion));
            when(examRecordMapper.update(any(), any(LambdaUpdateWrapper.class))).thenReturn(1);

            // When
            boolean result = examTakingService.submitBySystem(RECORD_ID, 0);

            // Then
            assertThat(result).isTrue();
            // The entity handed to the conditional update must be marked SUBMITTED with source
            // SYSTEM_TIMEOUT, distinguishing an automatic submission from one made by the student.
            verify(examRecordMapper).update(argThat(record -> {
                assertThat(record.getStatus()).isEqualTo(ExamRecordStatus.SUBMITTED);
                assertThat(record.getSubmitSource()).isEqualTo(SubmitSource.SYSTEM_TIMEOUT);
                return true;
            }), any(LambdaUpdateWrapper.class));
        }

        /**
         * Unlike the student path, an already-submitted record makes the system submission return
         * false instead of throwing, so callers can skip such records without catching exceptions.
         */
        @Test
        @DisplayName("记录已被用户提交 - 应返回false")
        void submitBySystem_AlreadySubmitted_ReturnsFalse() {
            // Given
            mockRecord.setStatus(ExamRecordStatus.SUBMITTED);
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);

            // When
            boolean result = examTakingService.submitBySystem(RECORD_ID, 0);

            // Then
            assertThat(result).isFalse();
        }

        /**
         * A 0-row update means another submission got there first; the system path reports this as
         * false rather than as an error.
         */
        @Test
        @DisplayName("乐观锁冲突 - 应返回false")
        void submitBySystem_OptimisticLockConflict_ReturnsFalse() {
            // Given
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            when(paperQuestionMapper.selectList(any())).thenReturn(new ArrayList<>());
            when(examRecordMapper.update(any(), any(LambdaUpdateWrapper.class))).thenReturn(0); // Conflict

            // When
            boolean result = examTakingService.submitBySystem(RECORD_ID, 0);

            // Then
            assertThat(result).isFalse();
        }
    }

    // ==================== 排名计算测试 ====================

    @Nested
    @DisplayName("排名计算测试")
    class CalculateRankTest {

        /**
         * Users 1 and 2 both score 90 and user 3 scores 80; user 1 submitted 30 minutes ago and
         * user 2 20 minutes ago, so the tie goes to the earlier submission: user 1 ranks 1 of 3.
         */
        @Test
        @DisplayName("计算排名 - 同分按时间排序")
        void calculateRank_SameScore_OrderByTime() {
            // Given
            ExamRecord record1 = new ExamRecord();
            record1.setUserId(1L);
            record1.setExamId(EXAM_ID);
            record1.setScore(90);
            record1.setStatus(ExamRecordStatus.SUBMITTED);
            record1.setSubmitTime(LocalDateTime.now().minusMinutes(30));

            ExamRecord record2 = new ExamRecord();
            record2.setUserId(2L);
            record2.setExamId(EXAM_ID);
            record2.setScore(90);
            record2.setStatus(ExamRecordStatus.SUBMITTED);
            record2.setSubmitTime(LocalDateTime.now().minusMinutes(20));

            ExamRecord record3 = new ExamRecord();
            record3.setUserId(3L);
            record3.setExamId(EXAM_ID);
            record3.setScore(80);
            record3.setStatus(ExamRecordStatus.SUBMITTED);
            record3.setSubmitTime(LocalDateTime.now().minusMinutes(10));

            // calculateRank gets every relevant record from this one stub; the result array holds
            // the rank at index 0 and the participant count at index 1.
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(record1, record2, record3));

            // When
            int[] rankInfo = examTakingService.calculateRank(EXAM_ID, 1L);

            // Then
            assertThat(rankInfo[0]).isEqualTo(1); // Rank 1
            assertThat(rankInfo[1]).isEqualTo(3); // Total 3
        }

        /**
         * User 1 has records of 70 and 90 and user 2 has 85; ranking takes each user's best score,
         * so user 1 (90) is first and the count is 2 distinct users, not 3 records.
         */
        @Test
        @DisplayName("多次考试取最高分计算排名")
        void calculateRank_MultipleAttempts_UsesBestScore() {
            // Given
            // User 1 has 2 attempts: 70 and 90
            ExamRecord record1a = new ExamRecord();
            record1a.setUserId(1L);
            record1a.setExamId(EXAM_ID);
            record1a.setScore(70);
            record1a.setStatus(ExamRecordStatus.SUBMITTED);
            record1a.setSubmitTime(LocalDateTime.now().minusHours(2));

            ExamRecord record1b = new ExamRecord();
            record1b.setUserId(1L);
            record1b.setExamId(EXAM_ID);
            record1b.setScore(90);
            record1b.setStatus(ExamRecordStatus.SUBMITTED);
            record1b.setSubmitTime(LocalDateTime.now().minusHours(1));

            // User 2 has 1 attempt: 85
            ExamRecord record2 = new ExamRecord();
            record2.setUserId(2L);
            record2.setExamId(EXAM_ID);
            record2.setScore(85);
            record2.setStatus(ExamRecordStatus.SUBMITTED);
            record2.setSubmitTime(LocalDateTime.now().minusMinutes(30));

            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(record1a, record1b, record2));

            // When
            int[] rankInfo = examTakingService.calculateRank(EXAM_ID, 1L);

            // Then
            assertThat(rankInfo[0]).isEqualTo(1); // User 1 should be rank 1 (best: 90)
            assertThat(rankInfo[1]).isEqualTo(2); // Total 2 participants
        }
    }

    // ==================== 获取考试记录详情测试 ====================

    @Nested
    @DisplayName("获取考试记录详情测试")
    class GetExamRecordTest {

        /**
         * For a submitted record the view gains rank data; with this single record as the only
         * participant, the result is rank 1 of 1.
         */
        @Test
        @DisplayName("获取已提交的考试记录 - 应包含排名信息")
        void getExamRecord_Submitted_IncludesRank() {
            // Given
            mockRecord.setStatus(ExamRecordStatus.SUBMITTED);
            mockRecord.setScore(85);
            mockRecord.setPassed(true);
            mockRecord.setSubmitTime(LocalDateTime.now().minusMinutes(10));

            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);
            when(examMapper.selectById(EXAM_ID)).thenReturn(mockExam);
            when(paperMapper.selectById(PAPER_ID)).thenReturn(mockPaper);
            // This list feeds the rank calculation inside getExamRecord, the same call shape as in
            // the ranking tests.
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockRecord));

            // When
            ExamRecordVO result = examTakingService.getExamRecord(USER_ID, RECORD_ID);

            // Then
            assertThat(result).isNotNull();
            assertThat(result.getScore()).isEqualTo(85);
            assertThat(result.getPassed()).isTrue();
            assertThat(result.getRank()).isEqualTo(1);
            assertThat(result.getTotalParticipants()).isEqualTo(1);
        }

        /**
         * Reading another user's record must fail; only the exception type is checked here, not
         * its result code.
         */
        @Test
        @DisplayName("获取非本人记录 - 应抛出异常")
        void getExamRecord_NotOwner_ThrowsException() {
            // Given
            mockRecord.setUserId(999L); // Different user
            when(examRecordMapper.selectById(RECORD_ID)).thenReturn(mockRecord);

            // When & Then
            assertThatThrownBy(() -> examTakingService.getExamRecord(USER_ID, RECORD_ID))
                    .isInstanceOf(BusinessException.class);
        }
    }
}
