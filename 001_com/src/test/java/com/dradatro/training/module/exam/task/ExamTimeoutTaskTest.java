/*
 * Unit tests for the scheduled job ExamTimeoutTask. Mockito mocks replace its four collaborators
 * and are injected into it. Each test stubs the chain the job is expected to follow:
 * examRecordMapper.selectList returns candidate in-progress records, and examMapper.selectBatchIds
 * and paperMapper.selectBatchIds supply the exams and papers those records point to.
 * examTakingService.submitBySystem is the only effect the tests check. A record counts as overdue
 * when its start time plus the paper's duration in minutes lies before now, and it is then
 * submitted with its own id and version. The tests use the real clock, so every start time is set
 * relative to LocalDateTime.now().
 */
package com.dradatro.training.module.exam.task;

import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ExamStatus;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.student.service.ExamTakingService;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anySet;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 考试超时自动交卷任务测试类
 *
 * <p>测试自动交卷定时任务的各种场景</p>
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("考试超时自动交卷任务测试")
class ExamTimeoutTaskTest {

    /**
     * Returns the candidate records; any() accepts whatever query wrapper the job builds, so these
     * tests do not pin down the filter itself.
     */
    @Mock
    private ExamRecordMapper examRecordMapper;

    /**
     * Stubbed with anySet(), so the job is expected to gather exam ids into a Set and fetch them
     * in one batch rather than once per record.
     */
    @Mock
    private ExamMapper examMapper;

    /**
     * Records carry only an exam id, so papers are reached through the fetched exams' paperId, and
     * the duration stored on the paper decides the timeout.
     */
    @Mock
    private PaperMapper paperMapper;

    /**
     * submitBySystem takes a record id and a version and returns a boolean; these tests use false
     * for a lost optimistic-lock race and expect the job to tolerate both false and thrown
     * exceptions.
     */
    @Mock
    private ExamTakingService examTakingService;

    /**
     * Mockito builds the real task and injects the four mocks by type, so no Spring context is
     * started.
     */
    @InjectMocks
    private ExamTimeoutTask examTimeoutTask;

    // 测试数据
    private Exam mockExam;
    /**
     * Shared by the default records; its 60-minute duration puts their cutoff at start time plus
     * 60 minutes.
     */
    private Paper mockPaper;
    /**
     * Overdue case: started 70 minutes ago against 60 minutes, so the expected call is
     * submitBySystem(1L, 0).
     */
    private ExamRecord mockTimeoutRecord;
    /**
     * Not-yet-due case: started 30 minutes ago, and 30 < 60, so record 2 must never reach
     * submitBySystem.
     */
    private ExamRecord mockActiveRecord;

    /**
     * Both default records reference this exam, and the exam references PAPER_ID, which forms the
     * record, exam, paper chain the job resolves.
     */
    private static final Long EXAM_ID = 100L;
    private static final Long PAPER_ID = 200L;

    /**
     * Runs before every nested test, so each test gets fresh objects and changes to
     * mockTimeoutRecord's start time do not leak between tests.
     */
    @BeforeEach
    void setUp() {
        // 初始化考试信息
        mockExam = new Exam();
        mockExam.setId(EXAM_ID);
        mockExam.setTitle("安全规范考试");
        mockExam.setPaperId(PAPER_ID);
        mockExam.setStatus(ExamStatus.IN_PROGRESS);

        // 初始化试卷信息
        mockPaper = new Paper();
        mockPaper.setId(PAPER_ID);
        mockPaper.setDuration(60); // 60分钟考试时长
        mockPaper.setTotalScore(100);
        mockPaper.setPassScore(60);

        // 初始化已超时的考试记录
        mockTimeoutRecord = new ExamRecord();
        mockTimeoutRecord.setId(1L);
        mockTimeoutRecord.setExamId(EXAM_ID);
        mockTimeoutRecord.setUserId(1L);
        mockTimeoutRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
        // 开始时间为70分钟前，已超时10分钟
        mockTimeoutRecord.setStartTime(LocalDateTime.now().minusMinutes(70));
        // The version is forwarded as the second argument of submitBySystem, which is why the
        // expected calls pair id 1 with 0.
        mockTimeoutRecord.setVersion(0);

        // 初始化未超时的考试记录
        mockActiveRecord = new ExamRecord();
        mockActiveRecord.setId(2L);
        mockActiveRecord.setExamId(EXAM_ID);
        mockActiveRecord.setUserId(2L);
        mockActiveRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
        // 开始时间为30分钟前，还未超时
        mockActiveRecord.setStartTime(LocalDateTime.now().minusMinutes(30));
        mockActiveRecord.setVersion(0);
    }

    @Nested
    @DisplayName("自动交卷任务测试")
    class AutoSubmitTest {

        /**
         * Only selectList is stubbed here; any other mapper call would get Mockito's default empty
         * list, so the check rests on submitBySystem never being called.
         */
        @Test
        @DisplayName("无进行中记录 - 不执行任何操作")
        void autoSubmit_NoInProgressRecords_DoesNothing() {
            // Given - 没有进行中的考试记录
            when(examRecordMapper.selectList(any())).thenReturn(Collections.emptyList());

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 不应该调用任何提交方法
            verify(examTakingService, never()).submitBySystem(anyLong(), anyInt());
        }

        @Test
        @DisplayName("有超时记录 - 应自动交卷")
        void autoSubmit_HasTimeoutRecord_SubmitsAutomatically() {
            // Given - 有一条超时的考试记录
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockTimeoutRecord));
            // MockitoExtension uses strict stubs, where an unused stubbing fails the test, so
            // these lines also require the job to perform both batch lookups.
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));
            // Returning true models a successful submit; the verification below then confirms id 1
            // and version 0 were passed straight from the record.
            when(examTakingService.submitBySystem(1L, 0)).thenReturn(true);

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 应该调用系统自动提交
            verify(examTakingService).submitBySystem(1L, 0);
        }

        @Test
        @DisplayName("未超时记录 - 不应自动交卷")
        void autoSubmit_NotTimeout_DoesNotSubmit() {
            // Given - 有一条未超时的考试记录
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockActiveRecord));
            // The lookups are still stubbed and, under strict stubs, must be used, because the job
            // needs the paper duration before it can decide that a record is not yet due.
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 不应该调用提交方法
            verify(examTakingService, never()).submitBySystem(anyLong(), anyInt());
        }

        /**
         * One overdue and one open record share the same exam and paper, which shows that each
         * record is judged on its own start time.
         */
        @Test
        @DisplayName("混合记录 - 只处理超时记录")
        void autoSubmit_MixedRecords_OnlySubmitsTimeout() {
            // Given - 同时有超时和未超时的记录
            when(examRecordMapper.selectList(any()))
                    .thenReturn(Arrays.asList(mockTimeoutRecord, mockActiveRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));
            when(examTakingService.submitBySystem(1L, 0)).thenReturn(true);

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 只应该提交超时的记录
            verify(examTakingService, times(1)).submitBySystem(1L, 0);
            // eq(2L) combined with anyInt() rules out submitting record 2 under any version.
            verify(examTakingService, never()).submitBySystem(eq(2L), anyInt());
        }

        @Test
        @DisplayName("多条超时记录 - 应全部处理")
        void autoSubmit_MultipleTimeoutRecords_SubmitsAll() {
            // Given - 有两条超时的考试记录
            ExamRecord anotherTimeoutRecord = new ExamRecord();
            anotherTimeoutRecord.setId(3L);
            anotherTimeoutRecord.setExamId(EXAM_ID);
            anotherTimeoutRecord.setUserId(3L);
            anotherTimeoutRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
            anotherTimeoutRecord.setStartTime(LocalDateTime.now().minusMinutes(80));
            // Version 1 differs from the first record's 0, so the verifications prove each
            // record's own version is forwarded rather than a shared value.
            anotherTimeoutRecord.setVersion(1);

            when(examRecordMapper.selectList(any()))
                    .thenReturn(Arrays.asList(mockTimeoutRecord, anotherTimeoutRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));
            when(examTakingService.submitBySystem(1L, 0)).thenReturn(true);
            when(examTakingService.submitBySystem(3L, 1)).thenReturn(true);

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 应该处理所有超时记录
            verify(examTakingService).submitBySystem(1L, 0);
            verify(examTakingService).submitBySystem(3L, 1);
        }

        /**
         * A lost optimistic lock comes back as false rather than an exception, and the job is
         * expected to move on to the next record.
         */
        @Test
        @DisplayName("乐观锁冲突 - 应继续处理其他记录")
        void autoSubmit_OptimisticLockConflict_ContinuesProcessing() {
            // Given - 两条超时记录，第一条会因乐观锁失败
            ExamRecord anotherTimeoutRecord = new ExamRecord();
            anotherTimeoutRecord.setId(3L);
            anotherTimeoutRecord.setExamId(EXAM_ID);
            anotherTimeoutRecord.setUserId(3L);
            anotherTimeoutRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
            anotherTimeoutRecord.setStartTime(LocalDateTime.now().minusMinutes(80));
            anotherTimeoutRecord.setVersion(0);

            when(examRecordMapper.selectList(any()))
                    .thenReturn(Arrays.asList(mockTimeoutRecord, anotherTimeoutRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));
            // 第一条记录因乐观锁失败返回 false
            when(examTakingService.submitBySystem(1L, 0)).thenReturn(false);
            // Record 3 is still submitted after record 1 returned false, so a false result must
            // not end the loop.
            when(examTakingService.submitBySystem(3L, 0)).thenReturn(true);

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 应该继续处理第二条记录
            verify(examTakingService).submitBySystem(1L, 0);
            verify(examTakingService).submitBySystem(3L, 0);
        }

        @Test
        @DisplayName("处理异常 - 不应影响其他记录处理")
        void autoSubmit_ExceptionOccurs_ContinuesWithOthers() {
            // Given - 两条超时记录，第一条处理时抛出异常
            ExamRecord anotherTimeoutRecord = new ExamRecord();
            anotherTimeoutRecord.setId(3L);
            anotherTimeoutRecord.setExamId(EXAM_ID);
            anotherTimeoutRecord.setUserId(3L);
            anotherTimeoutRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
            anotherTimeoutRecord.setStartTime(LocalDateTime.now().minusMinutes(80));
            anotherTimeoutRecord.setVersion(0);

            when(examRecordMapper.selectList(any()))
                    .thenReturn(Arrays.asList(mockTimeoutRecord, anotherTimeoutRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));
            // 第一条记录抛出异常
            when(examTakingService.submitBySystem(1L, 0)).thenThrow(new RuntimeException("测试异常"));
            // The exception from record 1 has to be caught per record inside the job; otherwise it
            // would escape autoSubmitTimeoutExams, fail the test, and record 3 would never be
            // submitted.
            when(examTakingService.submitBySystem(3L, 0)).thenReturn(true);

            // When - 不应该抛出异常
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 应该继续处理第二条记录
            verify(examTakingService).submitBySystem(3L, 0);
        }

        @Test
        @DisplayName("考试信息不存在 - 应跳过该记录")
        void autoSubmit_ExamNotFound_SkipsRecord() {
            // Given - 超时记录但考试信息不存在
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockTimeoutRecord));
            // With an empty exam batch the record has no exam. paperMapper is left unstubbed, so
            // if the job still queries papers it gets an empty list, and the record must be
            // skipped.
            when(examMapper.selectBatchIds(anySet())).thenReturn(Collections.emptyList());

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 不应该调用提交方法
            verify(examTakingService, never()).submitBySystem(anyLong(), anyInt());
        }

        @Test
        @DisplayName("试卷信息不存在 - 应跳过该记录")
        void autoSubmit_PaperNotFound_SkipsRecord() {
            // Given - 超时记录但试卷信息不存在
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockTimeoutRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            // The exam is found but its paper is missing, so there is no duration to compare
            // against and the record must be skipped, not submitted.
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Collections.emptyList());

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 不应该调用提交方法
            verify(examTakingService, never()).submitBySystem(anyLong(), anyInt());
        }

        @Test
        @DisplayName("刚好超时1秒 - 应触发自动交卷")
        void autoSubmit_JustTimeout_SubmitsAutomatically() {
            // Given - 考试已超时1秒（60分钟 + 1秒）
            mockTimeoutRecord.setStartTime(LocalDateTime.now().minusMinutes(60).minusSeconds(1));
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockTimeoutRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));
            when(examTakingService.submitBySystem(1L, 0)).thenReturn(true);

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 应该触发自动交卷
            verify(examTakingService).submitBySystem(1L, 0);
        }

        @Test
        @DisplayName("刚好未超时 - 不应触发自动交卷")
        void autoSubmit_JustNotTimeout_DoesNotSubmit() {
            // Given - 考试距离超时还有1秒（59分钟59秒）
            mockTimeoutRecord.setStartTime(LocalDateTime.now().minusMinutes(59).minusSeconds(59));
            when(examRecordMapper.selectList(any())).thenReturn(Arrays.asList(mockTimeoutRecord));
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper));

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 不应该触发自动交卷
            verify(examTakingService, never()).submitBySystem(anyLong(), anyInt());
        }

        @Test
        @DisplayName("不同考试时长 - 应正确判断超时")
        void autoSubmit_DifferentDurations_CorrectlyDeterminesTimeout() {
            // Given - 创建不同时长的考试
            Exam shortExam = new Exam();
            // A second exam on its own 30-minute paper checks that each record is matched to its
            // own exam's paper by id, not to one shared duration.
            shortExam.setId(101L);
            shortExam.setPaperId(201L);

            Paper shortPaper = new Paper();
            shortPaper.setId(201L);
            shortPaper.setDuration(30); // 30分钟考试时长

            // 创建30分钟考试，已进行35分钟（已超时）
            ExamRecord shortExamRecord = new ExamRecord();
            shortExamRecord.setId(4L);
            shortExamRecord.setExamId(101L);
            shortExamRecord.setUserId(4L);
            shortExamRecord.setStatus(ExamRecordStatus.IN_PROGRESS);
            shortExamRecord.setStartTime(LocalDateTime.now().minusMinutes(35));
            shortExamRecord.setVersion(0);

            when(examRecordMapper.selectList(any()))
                    .thenReturn(Arrays.asList(mockActiveRecord, shortExamRecord));
            // Both batches return two entries, so the job must map them by id: record 2 pairs with
            // 60 minutes (30 < 60, open) and record 4 pairs with 30 minutes (35 > 30, overdue).
            when(examMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockExam, shortExam));
            when(paperMapper.selectBatchIds(anySet())).thenReturn(Arrays.asList(mockPaper, shortPaper));
            when(examTakingService.submitBySystem(4L, 0)).thenReturn(true);

            // When
            examTimeoutTask.autoSubmitTimeoutExams();

            // Then - 30分钟考试应该超时，60分钟考试不应该超时
            verify(examTakingService, never()).submitBySystem(eq(2L), anyInt());
            // Record 4 has version 0, so exactly this call is expected, while record 2 stays open.
            verify(examTakingService).submitBySystem(4L, 0);
        }
    }
}
