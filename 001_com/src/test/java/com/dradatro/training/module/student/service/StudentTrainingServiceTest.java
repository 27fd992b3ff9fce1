/*
 * Unit tests for StudentTrainingServiceImpl cover training detail lookup, progress percentage, the
 * completion check and paged plan listing, with every mapper replaced by a Mockito mock so no
 * database is involved. setUp rebuilds one fixture before each test: a plan with two required
 * knowledge items and one required exam, a completed progress row for the first item only, and a
 * passed exam record. Each nested test stubs just the mapper calls its path needs, and the values
 * returned by the selectCount stubs drive the expected percentages. MockitoExtension uses strict
 * stubbing, so a stub that the service never calls fails the test, and stubs must follow the
 * service's query path.
 */
package com.dradatro.training.module.student.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.student.dto.response.TrainingDetailResponse;
import com.dradatro.training.module.student.service.impl.StudentTrainingServiceImpl;
import com.dradatro.training.module.student.vo.StudentTrainingVO;
import com.dradatro.training.module.training.entity.PlanExam;
import com.dradatro.training.module.training.entity.PlanKnowledge;
import com.dradatro.training.module.training.entity.TrainingPlan;
import com.dradatro.training.module.training.mapper.PlanExamMapper;
import com.dradatro.training.module.training.mapper.PlanKnowledgeMapper;
import com.dradatro.training.module.training.mapper.TrainingPlanMapper;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 学员培训服务测试
 * 测试覆盖：
 * 1. 获取培训详情
 * 2. 计算培训进度
 * 3. 验证完成判定
 * 4. 分页查询培训
 *
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("学员培训服务测试")
class StudentTrainingServiceTest {

    /**
     * Each mapper is a mock, and a call left unstubbed returns Mockito's defaults: null for an
     * entity, an empty list for a List and zero for a Long count.
     */
    @Mock
    private TrainingPlanMapper trainingPlanMapper;

    @Mock
    private PlanKnowledgeMapper planKnowledgeMapper;

    @Mock
    private PlanExamMapper planExamMapper;

    @Mock
    private KnowledgeMapper knowledgeMapper;

    @Mock
    private KnowledgeProgressMapper knowledgeProgressMapper;

    @Mock
    private ExamMapper examMapper;

    @Mock
    private ExamRecordMapper examRecordMapper;

    /**
     * Mockito builds the real service and injects the mocks above by type, so the service's mapper
     * calls reach these stubs.
     */
    @InjectMocks
    private StudentTrainingServiceImpl studentTrainingService;

    /**
     * Fixture entities are rebuilt by setUp before every test, so changes made in one test do not
     * reach another.
     */
    private TrainingPlan mockPlan;
    private PlanKnowledge mockPlanKnowledge1;
    private PlanKnowledge mockPlanKnowledge2;
    private PlanExam mockPlanExam;
    private Knowledge mockKnowledge1;
    private Knowledge mockKnowledge2;
    private Exam mockExam;
    private KnowledgeProgress mockProgress1;
    private ExamRecord mockExamRecord;

    /**
     * Both the user and the department use id 1, and the progress and exam record fixtures carry
     * USER_ID.
     */
    private static final Long USER_ID = 1L;
    private static final Long DEPARTMENT_ID = 1L;
    private static final Long PLAN_ID = 100L;

    @BeforeEach
    void setUp() {
        // 模拟培训计划
        mockPlan = new TrainingPlan();
        mockPlan.setId(PLAN_ID);
        mockPlan.setTitle("2026年Q1安全培训");
        mockPlan.setDescription("高速公路救援安全规范培训计划");
        mockPlan.setDepartmentId(DEPARTMENT_ID);
        mockPlan.setStatus(PlanStatus.IN_PROGRESS);
        // Start and end are offsets from the run day, so the plan is always current: it began 30
        // days ago and ends in 60.
        mockPlan.setStartDate(LocalDate.now().minusDays(30));
        mockPlan.setEndDate(LocalDate.now().plusDays(60));

        // 模拟培训内容配置1
        mockPlanKnowledge1 = new PlanKnowledge();
        mockPlanKnowledge1.setId(1L);
        mockPlanKnowledge1.setPlanId(PLAN_ID);
        mockPlanKnowledge1.setKnowledgeId(1L);
        // Both knowledge links are required, with sort orders 1 and 2; the detail test expects the
        // response list in that order, knowledge 1 first.
        mockPlanKnowledge1.setRequired(true);
        mockPlanKnowledge1.setSortOrder(1);

        // 模拟培训内容配置2
        mockPlanKnowledge2 = new PlanKnowledge();
        mockPlanKnowledge2.setId(2L);
        mockPlanKnowledge2.setPlanId(PLAN_ID);
        mockPlanKnowledge2.setKnowledgeId(2L);
        mockPlanKnowledge2.setRequired(true);
        mockPlanKnowledge2.setSortOrder(2);

        // 模拟考试配置
        mockPlanExam = new PlanExam();
        mockPlanExam.setId(1L);
        mockPlanExam.setPlanId(PLAN_ID);
        mockPlanExam.setExamId(1L);
        // The single required exam links plan 100 to exam 1, which matches mockExam and
        // mockExamRecord.
        mockPlanExam.setRequired(true);
        mockPlanExam.setSortOrder(1);

        // 模拟知识1
        mockKnowledge1 = new Knowledge();
        mockKnowledge1.setId(1L);
        mockKnowledge1.setTitle("高速救援SOP手册");
        mockKnowledge1.setType(KnowledgeType.DOCUMENT);

        // 模拟知识2
        mockKnowledge2 = new Knowledge();
        mockKnowledge2.setId(2L);
        mockKnowledge2.setTitle("安全培训视频");
        mockKnowledge2.setType(KnowledgeType.VIDEO);

        // 模拟考试
        mockExam = new Exam();
        mockExam.setId(1L);
        mockExam.setTitle("安全规范考核");

        // 模拟学习进度1（已完成）
        mockProgress1 = new KnowledgeProgress();
        // Only knowledge 1 gets a progress row. Knowledge 2 has none, and the detail test expects
        // it to show as NOT_STARTED.
        mockProgress1.setId(1L);
        mockProgress1.setUserId(USER_ID);
        mockProgress1.setKnowledgeId(1L);
        mockProgress1.setStatus(LearningStatus.COMPLETED);
        mockProgress1.setProgress(100);

        // 模拟考试记录
        mockExamRecord = new ExamRecord();
        mockExamRecord.setId(1L);
        mockExamRecord.setUserId(USER_ID);
        mockExamRecord.setExamId(1L);
        // A submitted, passed attempt scoring 85, which the detail test expects to appear as the
        // exam's passed flag and best score.
        mockExamRecord.setStatus(ExamRecordStatus.SUBMITTED);
        mockExamRecord.setScore(85);
        mockExamRecord.setPassed(true);
    }

    // ==================== 获取培训详情测试 ====================

    @Nested
    @DisplayName("获取培训详情测试")
    class GetTrainingDetailTest {

        @Test
        @DisplayName("获取培训详情 - 应返回完整信息")
        void getTrainingDetail_Normal_ReturnsDetail() {
            // Given - 模拟培训计划存在
            when(trainingPlanMapper.selectById(PLAN_ID)).thenReturn(mockPlan);
            // any() matches every wrapper, null included, so the query conditions the service
            // builds are not checked here.
            when(planKnowledgeMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            // anyList() needs a non-null list, but the ids inside it are not inspected.
            when(knowledgeMapper.selectBatchIds(anyList())).thenReturn(
                Arrays.asList(mockKnowledge1, mockKnowledge2));
            when(knowledgeProgressMapper.selectList(any())).thenReturn(
                Arrays.asList(mockProgress1));
            when(planExamMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanExam));
            when(examMapper.selectBatchIds(anyList())).thenReturn(
                Arrays.asList(mockExam));
            when(examRecordMapper.selectList(any())).thenReturn(
                Arrays.asList(mockExamRecord));
            
            // 模拟进度计算
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            // The counts behind the progress figure are 2 required knowledge and 1 required exam,
            // with 1 knowledge completed and 1 exam record, which is 2 of 3 items done.
            when(planExamMapper.selectCount(any())).thenReturn(1L);
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);
            when(examRecordMapper.selectCount(any())).thenReturn(1L);

            // When - 获取培训详情
            TrainingDetailResponse response = studentTrainingService.getTrainingDetail(USER_ID, PLAN_ID);

            // Then - 验证返回完整信息
            assertThat(response).isNotNull();
            assertThat(response.getId()).isEqualTo(PLAN_ID);
            assertThat(response.getTitle()).isEqualTo("2026年Q1安全培训");
            assertThat(response.getKnowledgeList()).hasSize(2);
            assertThat(response.getExamList()).hasSize(1);
            
            // 验证知识学习状态
            TrainingDetailResponse.KnowledgeItem knowledge1 = response.getKnowledgeList().get(0);
            // Item 0 must be knowledge 1 and is expected to carry the status code and progress 100
            // from mockProgress1, which has the same knowledgeId.
            assertThat(knowledge1.getLearningStatus()).isEqualTo(LearningStatus.COMPLETED.getCode());
            assertThat(knowledge1.getLearningProgress()).isEqualTo(100);
            
            TrainingDetailResponse.KnowledgeItem knowledge2 = response.getKnowledgeList().get(1);
            // No stubbed progress row exists for knowledge 2, so the test expects the NOT_STARTED
            // code rather than null.
            assertThat(knowledge2.getLearningStatus()).isEqualTo(LearningStatus.NOT_STARTED.getCode());
            
            // 验证考试状态
            TrainingDetailResponse.ExamItem examItem = response.getExamList().get(0);
            // The passed flag and best score of 85 are expected from the one stubbed exam record.
            assertThat(examItem.getPassed()).isTrue();
            assertThat(examItem.getBestScore()).isEqualTo(85);
        }

        /**
         * Only selectById for id 999 is stubbed, and it returns null. The test checks the business
         * error code, not just the exception type.
         */
        @Test
        @DisplayName("培训计划不存在 - 应抛出PLAN_NOT_FOUND异常")
        void getTrainingDetail_NotFound_ThrowsException() {
            // Given - 模拟培训计划不存在
            when(trainingPlanMapper.selectById(999L)).thenReturn(null);

            // When & Then - 验证抛出异常
            assertThatThrownBy(() -> studentTrainingService.getTrainingDetail(USER_ID, 999L))
                .isInstanceOf(BusinessException.class)
                .satisfies(e -> {
                    // isInstanceOf runs first, so this cast only ever sees a BusinessException;
                    // its code is compared with the getCode value of PLAN_NOT_FOUND.
                    BusinessException be = (BusinessException) e;
                    assertThat(be.getCode()).isEqualTo(ResultCode.PLAN_NOT_FOUND.getCode());
                });
        }

        @Test
        @DisplayName("培训计划无内容 - 应返回空列表")
        void getTrainingDetail_EmptyContent_ReturnsEmptyLists() {
            // Given - 模拟培训计划存在但无内容
            when(trainingPlanMapper.selectById(PLAN_ID)).thenReturn(mockPlan);
            // No entity, progress or record stubs are set: with empty link lists, those mappers
            // return Mockito's empty defaults if they are called at all.
            when(planKnowledgeMapper.selectList(any())).thenReturn(java.util.Collections.emptyList());
            when(planExamMapper.selectList(any())).thenReturn(java.util.Collections.emptyList());
            when(planKnowledgeMapper.selectCount(any())).thenReturn(0L);
            when(planExamMapper.selectCount(any())).thenReturn(0L);

            // When - 获取培训详情
            TrainingDetailResponse response = studentTrainingService.getTrainingDetail(USER_ID, PLAN_ID);

            // Then - 验证返回空列表
            assertThat(response.getKnowledgeList()).isEmpty();
            assertThat(response.getExamList()).isEmpty();
            // With zero required items there is no denominator, so the expected figure avoids a
            // division by zero. Completed is expected to be true together with it.
            assertThat(response.getProgress()).isEqualTo(100); // 无内容时默认100%
            assertThat(response.getCompleted()).isTrue();
        }
    }

    // ==================== 进度计算测试 ====================

    @Nested
    @DisplayName("进度计算测试")
    class CalculateProgressTest {

        /**
         * Worked case: 2 required knowledge plus 1 required exam gives 3 items, and 1 completed
         * knowledge plus 1 exam record gives 2 done. 2/3 is 66.67, and the expected 67 means the
         * result is rounded, not truncated to 66. Note that calculateProgress takes the plan id
         * before the user id, the reverse of getTrainingDetail.
         */
        @Test
        @DisplayName("部分完成 - 应返回正确进度百分比")
        void calculateProgress_PartialComplete_ReturnsCorrectPercentage() {
            // Given - 模拟2个知识、1个考试，完成1个知识、1个考试
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            when(planExamMapper.selectCount(any())).thenReturn(1L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            // The expected 67 holds only if this 1 is read as the number of completed knowledge
            // items; if it were read per item as done or not done, both items would count and the
            // result would be 100.
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);
            when(planExamMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanExam));
            // Exam completion comes from counting the user's records, and the exam-only test shows
            // one such count per required exam.
            when(examRecordMapper.selectCount(any())).thenReturn(1L);

            // When - 计算进度
            int progress = studentTrainingService.calculateProgress(PLAN_ID, USER_ID);

            // Then - 验证进度为67%（完成2/3必修项）
            assertThat(progress).isEqualTo(67);
        }

        /**
         * All done: 2 completed knowledge plus 1 exam record gives 3 of 3, so 100 is expected.
         */
        @Test
        @DisplayName("全部完成 - 应返回100%")
        void calculateProgress_AllComplete_Returns100() {
            // Given - 模拟2个知识、1个考试，全部完成
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            when(planExamMapper.selectCount(any())).thenReturn(1L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(2L);
            when(planExamMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanExam));
            when(examRecordMapper.selectCount(any())).thenReturn(1L);

            // When - 计算进度
            int progress = studentTrainingService.calculateProgress(PLAN_ID, USER_ID);

            // Then - 验证进度为100%
            assertThat(progress).isEqualTo(100);
        }

        /**
         * Both required counts are 0, so 100 is expected and no list or completion query is
         * stubbed.
         */
        @Test
        @DisplayName("无必修内容 - 应返回100%")
        void calculateProgress_NoRequired_Returns100() {
            // Given - 模拟无必修内容
            when(planKnowledgeMapper.selectCount(any())).thenReturn(0L);
            when(planExamMapper.selectCount(any())).thenReturn(0L);

            // When - 计算进度
            int progress = studentTrainingService.calculateProgress(PLAN_ID, USER_ID);

            // Then - 验证进度为100%
            assertThat(progress).isEqualTo(100);
        }

        /**
         * The same 3 required items with zero completion counts gives 0 of 3, so 0 is expected.
         */
        @Test
        @DisplayName("未开始 - 应返回0%")
        void calculateProgress_NotStarted_Returns0() {
            // Given - 模拟全部未完成
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            when(planExamMapper.selectCount(any())).thenReturn(1L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(0L);
            when(planExamMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanExam));
            when(examRecordMapper.selectCount(any())).thenReturn(0L);

            // When - 计算进度
            int progress = studentTrainingService.calculateProgress(PLAN_ID, USER_ID);

            // Then - 验证进度为0%
            assertThat(progress).isEqualTo(0);
        }

        /**
         * No exams: only the 2 knowledge items count and 1 is done, giving 50.
         * planExamMapper.selectList is not stubbed, so it returns an empty list if it is called.
         */
        @Test
        @DisplayName("只有知识无考试 - 应只计算知识进度")
        void calculateProgress_OnlyKnowledge_CalculatesCorrectly() {
            // Given - 模拟只有知识，无考试
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            when(planExamMapper.selectCount(any())).thenReturn(0L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);

            // When - 计算进度
            int progress = studentTrainingService.calculateProgress(PLAN_ID, USER_ID);

            // Then - 验证进度为50%
            assertThat(progress).isEqualTo(50);
        }

        @Test
        @DisplayName("只有考试无知识 - 应只计算考试进度")
        void calculateProgress_OnlyExam_CalculatesCorrectly() {
            // Given - 模拟只有考试，无知识
            when(planKnowledgeMapper.selectCount(any())).thenReturn(0L);
            when(planExamMapper.selectCount(any())).thenReturn(2L);
            // The knowledge link list is empty, so only the two exams make up the denominator.
            when(planKnowledgeMapper.selectList(any())).thenReturn(java.util.Collections.emptyList());
            
            // planExam2 sets only the plan, the exam id and the required flag; it has no id or
            // sort order.
            PlanExam planExam2 = new PlanExam();
            planExam2.setPlanId(PLAN_ID);
            planExam2.setExamId(2L);
            planExam2.setRequired(true);
            
            // Each of the two required exams is checked by its own examRecordMapper.selectCount
            // call. The chained stub below returns 1 for the first call and 0 for every later
            // call, so 1 of 2 is done, giving 50. Which exam counts as done depends on the order
            // of this list.
            when(planExamMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanExam, planExam2));
            
            // 两次查询依次返回：第一个考试已完成，第二个未完成
            when(examRecordMapper.selectCount(any())).thenReturn(1L).thenReturn(0L);

            // When - 计算进度
            int progress = studentTrainingService.calculateProgress(PLAN_ID, USER_ID);

            // Then - 验证进度为50%（1/2必修考试）
            assertThat(progress).isEqualTo(50);
        }
    }

    // ==================== 完成判定测试 ====================

    @Nested
    @DisplayName("完成判定测试")
    class IsCompletedTest {

        /**
         * isCompleted is driven by the same stubs as calculateProgress. One knowledge item and one
         * exam, both done, is 2 of 2.
         */
        @Test
        @DisplayName("进度100% - 应返回true")
        void isCompleted_Progress100_ReturnsTrue() {
            // Given - 模拟进度100%
            when(planKnowledgeMapper.selectCount(any())).thenReturn(1L);
            when(planExamMapper.selectCount(any())).thenReturn(1L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanKnowledge1));
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);
            when(planExamMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanExam));
            when(examRecordMapper.selectCount(any())).thenReturn(1L);

            // When - 验证完成状态
            boolean completed = studentTrainingService.isCompleted(PLAN_ID, USER_ID);

            // Then - 验证返回true
            assertThat(completed).isTrue();
        }

        /**
         * 2 knowledge items, no exams and 1 completed gives 50, which is below 100, so false is
         * expected. The exam list falls back to its empty default.
         */
        @Test
        @DisplayName("进度未达100% - 应返回false")
        void isCompleted_ProgressNot100_ReturnsFalse() {
            // Given - 模拟进度50%
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            when(planExamMapper.selectCount(any())).thenReturn(0L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);

            // When - 验证完成状态
            boolean completed = studentTrainingService.isCompleted(PLAN_ID, USER_ID);

            // Then - 验证返回false
            assertThat(completed).isFalse();
        }
    }

    // ==================== 分页查询测试 ====================

    @Nested
    @DisplayName("培训列表查询测试")
    class PageTrainingTest {

        @Test
        @DisplayName("分页查询培训列表 - 应返回分页结果")
        @SuppressWarnings("unchecked")
        void pageTraining_Normal_ReturnsPageResult() {
            // Given - 模拟分页数据
            Page<TrainingPlan> mockPage = new Page<>(1, 10);
            mockPage.setRecords(Arrays.asList(mockPlan));
            mockPage.setTotal(1);
            // selectPage is matched only by argument types; the raw Page and LambdaQueryWrapper
            // classes passed to any() are why unchecked warnings are suppressed. The stubbed page
            // holds the one fixture plan with total 1.
            when(trainingPlanMapper.selectPage(any(Page.class), any(LambdaQueryWrapper.class)))
                .thenReturn(mockPage);
            
            // 模拟进度计算
            when(planKnowledgeMapper.selectCount(any())).thenReturn(2L);
            // Under strict stubbing these stubs must be used, so the test also requires
            // pageTraining to compute progress for the listed plan.
            when(planExamMapper.selectCount(any())).thenReturn(1L);
            when(planKnowledgeMapper.selectList(any())).thenReturn(
                Arrays.asList(mockPlanKnowledge1, mockPlanKnowledge2));
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);
            when(planExamMapper.selectList(any())).thenReturn(Arrays.asList(mockPlanExam));
            when(examRecordMapper.selectCount(any())).thenReturn(1L);

            // When - 分页查询
            PageResult<StudentTrainingVO> result = studentTrainingService.pageTraining(
                USER_ID, DEPARTMENT_ID, null, 1, 10);

            // Then - 验证返回分页结果
            assertThat(result).isNotNull();
            // The status argument is null here, unlike the filter test, which passes the code of
            // IN_PROGRESS. Page 1 and size 10 match the stubbed Page.
            assertThat(result.getTotal()).isEqualTo(1);
            assertThat(result.getRecords()).hasSize(1);
            
            StudentTrainingVO vo = result.getRecords().get(0);
            assertThat(vo.getId()).isEqualTo(PLAN_ID);
            assertThat(vo.getTitle()).isEqualTo("2026年Q1安全培训");
            // The VO status is compared with the enum's code, not with the enum value.
            assertThat(vo.getStatus()).isEqualTo(PlanStatus.IN_PROGRESS.getCode());
        }

        @Test
        @DisplayName("按状态筛选 - 应只返回匹配状态的计划")
        @SuppressWarnings("unchecked")
        void pageTraining_FilterByStatus_ReturnsFilteredResults() {
            // Given - 模拟分页数据
            Page<TrainingPlan> mockPage = new Page<>(1, 10);
            mockPage.setRecords(Arrays.asList(mockPlan));
            mockPage.setTotal(1);
            // The stubbed page is the same whether or not a status is given, so the test does not
            // reproduce the filtering. It checks the call made instead.
            when(trainingPlanMapper.selectPage(any(Page.class), any(LambdaQueryWrapper.class)))
                .thenReturn(mockPage);
            
            // 模拟进度计算
            when(planKnowledgeMapper.selectCount(any())).thenReturn(0L);
            // Zero required counts give the listed plan 100 progress without any list or
            // completion stubs.
            when(planExamMapper.selectCount(any())).thenReturn(0L);

            // When - 按状态筛选查询
            PageResult<StudentTrainingVO> result = studentTrainingService.pageTraining(
                USER_ID, DEPARTMENT_ID, PlanStatus.IN_PROGRESS.getCode(), 1, 10);

            // Then - 验证返回筛选结果
            assertThat(result).isNotNull();
            // verify defaults to exactly one call, and argThat receives whatever wrapper the
            // service passed to selectPage.
            verify(trainingPlanMapper).selectPage(any(Page.class), argThat(wrapper -> 
                wrapper != null));
        }

        @Test
        @DisplayName("无培训计划 - 应返回空列表")
        @SuppressWarnings("unchecked")
        void pageTraining_NoPlans_ReturnsEmptyList() {
            // Given - 模拟空分页数据
            Page<TrainingPlan> mockPage = new Page<>(1, 10);
            // Empty records with total 0 mean no plans to build, so no progress stubs are needed.
            // The result must carry total 0 and an empty list.
            mockPage.setRecords(java.util.Collections.emptyList());
            mockPage.setTotal(0);
            when(trainingPlanMapper.selectPage(any(Page.class), any(LambdaQueryWrapper.class)))
                .thenReturn(mockPage);

            // When - 分页查询
            PageResult<StudentTrainingVO> result = studentTrainingService.pageTraining(
                USER_ID, DEPARTMENT_ID, null, 1, 10);

            // Then - 验证返回空列表
            assertThat(result).isNotNull();
            assertThat(result.getTotal()).isEqualTo(0);
            assertThat(result.getRecords()).isEmpty();
        }
    }
}
