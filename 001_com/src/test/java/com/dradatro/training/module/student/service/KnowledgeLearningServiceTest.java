/*
 * Unit tests for the student-side learning service, which shows a course to a learner, opens a
 * progress row, records reported study time and marks courses complete. Mockito builds the real
 * service and feeds it mocked mappers and collaborator services, so each test stubs only the reads
 * the service makes on its path and then checks what it writes or which collaborators it calls.
 * The same fixtures (two courses, one progress row, one category and two coursewares) are rebuilt
 * before every test, including the nested groups, so a test may change them freely. The nested
 * classes follow the service's calls in order: detail, start, update and complete.
 */
package com.dradatro.training.module.student.service;

import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.enums.LearningSource;
import com.dradatro.training.common.enums.LearningStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.entity.Courseware;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;
import com.dradatro.training.module.knowledge.mapper.CategoryMapper;
import com.dradatro.training.module.knowledge.mapper.CoursewareMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeProgressMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeReviewMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeCreditService;
import com.dradatro.training.module.knowledge.service.KnowledgeVisibilityService;
import com.dradatro.training.module.student.dto.request.ProgressUpdateRequest;
import com.dradatro.training.module.student.service.impl.KnowledgeLearningServiceImpl;
import com.dradatro.training.module.student.vo.StudentKnowledgeVO;
import com.dradatro.training.module.training.service.PlanProgressService;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatCode;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 知识学习服务测试类
 * 使用 JUnit 5 + Mockito 进行单元测试
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("知识学习服务测试")
class KnowledgeLearningServiceTest {

    /**
     * Returns the course row by id and receives the view-count write that reading a course's
     * detail triggers.
     */
    @Mock
    private KnowledgeMapper knowledgeMapper;

    /**
     * Holds one progress row per learner and courseware; tests stub its selectList, selectCount,
     * selectOne, insert and updateById, depending on which of those the service uses on that path.
     */
    @Mock
    private KnowledgeProgressMapper knowledgeProgressMapper;

    /**
     * Looked up by the course's category id only so the detail view can carry the category name.
     */
    @Mock
    private CategoryMapper categoryMapper;

    /**
     * Only checked for its plan-sync call after a training-sourced progress update, and checked
     * for not being called after a manual completion.
     */
    @Mock
    private PlanProgressService planProgressService;

    /**
     * Lists a course's coursewares for the detail and start paths, and through selectOne decides
     * whether a reported courseware belongs to the course.
     */
    @Mock
    private CoursewareMapper coursewareMapper;

    /**
     * Never stubbed or verified here; any call the service makes gets Mockito's defaults, such as
     * null, an empty list, zero or false.
     */
    @Mock
    private KnowledgeReviewMapper knowledgeReviewMapper;

    /**
     * Also never stubbed, so any visibility check the service asks of it gets Mockito's default
     * answer.
     */
    @Mock
    private KnowledgeVisibilityService knowledgeVisibilityService;

    /**
     * Verified once, for the course-completion check that follows a courseware reaching COMPLETED.
     */
    @Mock
    private KnowledgeCreditService knowledgeCreditService;

    /**
     * Mockito builds the real service through its constructor and passes the eight mocks above.
     */
    @InjectMocks
    private KnowledgeLearningServiceImpl knowledgeLearningService;

    // 测试数据
    private Knowledge mockVideoKnowledge;
    private Knowledge mockDocumentKnowledge;
    /**
     * Shared and mutable: several tests change its status, source, plan or complete time before
     * stubbing, which is safe only because setUp builds a new one for each test.
     */
    private KnowledgeProgress mockProgress;
    private Category mockCategory;
    private Courseware mockVideoCourseware;
    private Courseware mockDocumentCourseware;

    /**
     * User and department ids are both 1; the remaining ids are distinct, so a course id cannot be
     * mistaken for a courseware id.
     */
    private static final Long USER_ID = 1L;
    private static final Long DEPARTMENT_ID = 1L;
    /**
     * The video course is 100 and the document course is KNOWLEDGE_ID + 1 = 101.
     */
    private static final Long KNOWLEDGE_ID = 100L;
    private static final Long PLAN_ID = 10L;
    private static final Long VIDEO_COURSEWARE_ID = 1000L;
    private static final Long DOCUMENT_COURSEWARE_ID = 1001L;

    /**
     * JUnit runs this outer setup before every test in the nested classes as well, so no test sees
     * another test's changes.
     */
    @BeforeEach
    void setUp() {
        // 模拟视频知识
        mockVideoKnowledge = new Knowledge();
        mockVideoKnowledge.setId(KNOWLEDGE_ID);
        mockVideoKnowledge.setTitle("安全培训视频");
        mockVideoKnowledge.setDescription("高速公路救援安全规范培训");
        mockVideoKnowledge.setCategoryId(1L);
        mockVideoKnowledge.setType(KnowledgeType.VIDEO);
        mockVideoKnowledge.setStatus(ContentStatus.PUBLISHED);
        mockVideoKnowledge.setDepartmentId(DEPARTMENT_ID);
        // Base view count; the detail test expects the service to write 100 + 1 = 101.
        mockVideoKnowledge.setViewCount(100);
        // Only the video course gets a publish time; no test asserts on it.
        mockVideoKnowledge.setPublishTime(LocalDateTime.now().minusDays(7));

        // 模拟文档知识
        mockDocumentKnowledge = new Knowledge();
        mockDocumentKnowledge.setId(KNOWLEDGE_ID + 1);
        mockDocumentKnowledge.setTitle("SOP操作手册");
        mockDocumentKnowledge.setDescription("标准操作流程文档");
        mockDocumentKnowledge.setCategoryId(1L);
        mockDocumentKnowledge.setType(KnowledgeType.DOCUMENT);
        mockDocumentKnowledge.setStatus(ContentStatus.PUBLISHED);
        mockDocumentKnowledge.setDepartmentId(DEPARTMENT_ID);
        // Only the document course carries a file size; the completion test for documents relies
        // on duration, not on this value.
        mockDocumentKnowledge.setFileSize(512000L);
        mockDocumentKnowledge.setViewCount(50);

        // 模拟学习进度
        mockProgress = new KnowledgeProgress();
        mockProgress.setId(1L);
        mockProgress.setUserId(USER_ID);
        mockProgress.setKnowledgeId(KNOWLEDGE_ID);
        // Ties the progress row to the video courseware 1000, the one the update tests report on.
        mockProgress.setCoursewareId(VIDEO_COURSEWARE_ID);
        mockProgress.setDepartmentId(DEPARTMENT_ID);
        mockProgress.setStatus(LearningStatus.IN_PROGRESS);
        // Starting point for the update tests: 50 percent, 300 seconds, position 180 and status
        // IN_PROGRESS.
        mockProgress.setProgress(50);
        mockProgress.setDuration(300L);
        mockProgress.setVideoPosition(180L);
        mockProgress.setSource(LearningSource.FREE);
        mockProgress.setStartTime(LocalDateTime.now().minusHours(1));

        // 模拟分类
        mockCategory = new Category();
        mockCategory.setId(1L);
        mockCategory.setName("安全培训");

        // 模拟课件：进度按课件记录，完成规则取课件类型
        mockVideoCourseware = new Courseware();
        // Same id as mockProgress's courseware, so the detail view can match the row to this
        // courseware.
        mockVideoCourseware.setId(VIDEO_COURSEWARE_ID);
        mockVideoCourseware.setKnowledgeId(KNOWLEDGE_ID);
        mockVideoCourseware.setTitle("安全培训视频");
        mockVideoCourseware.setType(KnowledgeType.VIDEO);

        mockDocumentCourseware = new Courseware();
        mockDocumentCourseware.setId(DOCUMENT_COURSEWARE_ID);
        // Bound to course 101, not 100, so it belongs only to the document course.
        mockDocumentCourseware.setKnowledgeId(mockDocumentKnowledge.getId());
        mockDocumentCourseware.setTitle("SOP操作手册");
        mockDocumentCourseware.setType(KnowledgeType.DOCUMENT);
    }

    // ==================== 获取知识详情测试 ====================

    @Nested
    @DisplayName("获取知识详情测试")
    class GetKnowledgeDetailTest {

        /**
         * Stubs every read the detail path makes, then checks the returned view and the view-count
         * write.
         */
        @Test
        @DisplayName("获取已发布知识详情 - 应返回知识和学习进度")
        void getKnowledgeDetail_PublishedKnowledge_ReturnsDetail() {
            // Given
            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectByKnowledgeId(KNOWLEDGE_ID)).thenReturn(List.of(mockVideoCourseware));
            when(knowledgeProgressMapper.selectList(any())).thenReturn(List.of(mockProgress));
            when(categoryMapper.selectById(1L)).thenReturn(mockCategory);
            // Reports one updated row for the view-count write; the verify below inspects the
            // object the service passed in.
            when(knowledgeMapper.updateById(any(Knowledge.class))).thenReturn(1);

            // When
            StudentKnowledgeVO result = knowledgeLearningService.getKnowledgeDetail(USER_ID, KNOWLEDGE_ID);

            // Then
            assertThat(result).isNotNull();
            assertThat(result.getId()).isEqualTo(KNOWLEDGE_ID);
            assertThat(result.getTitle()).isEqualTo("安全培训视频");
            assertThat(result.getLearningStatus()).isEqualTo(LearningStatus.IN_PROGRESS.getCode());
            // Progress is kept per courseware; the course's only courseware carries the 50.
            assertThat(result.getCoursewares().get(0).getProgress()).isEqualTo(50);
            // Comes from the category mock stubbed with the course's category id 1.
            assertThat(result.getCategoryName()).isEqualTo("安全培训");

            // 验证浏览次数是否更新
            verify(knowledgeMapper).updateById(argThat(knowledge ->
                    knowledge.getViewCount() == 101));
        }

        /**
         * Only selectById is stubbed; a null row must end the call with the course-not-found code.
         */
        @Test
        @DisplayName("获取不存在的知识 - 应抛出KNOWLEDGE_NOT_FOUND异常")
        void getKnowledgeDetail_NotFound_ThrowsException() {
            // Given
            when(knowledgeMapper.selectById(999L)).thenReturn(null);

            // When & Then
            assertThatThrownBy(() -> knowledgeLearningService.getKnowledgeDetail(USER_ID, 999L))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(e -> {
                        // The cast is safe because isInstanceOf has already passed before
                        // satisfies runs.
                        BusinessException be = (BusinessException) e;
                        assertThat(be.getCode()).isEqualTo(ResultCode.KNOWLEDGE_NOT_FOUND.getCode());
                    });
        }

        @Test
        @DisplayName("获取未发布知识 - 应抛出KNOWLEDGE_NOT_FOUND异常")
        void getKnowledgeDetail_Unpublished_ThrowsException() {
            // Given
            mockVideoKnowledge.setStatus(ContentStatus.DRAFT);
            // A DRAFT status is the only change from the published case, and the expected code
            // equals the missing-row case, so callers cannot tell a draft from an absent course.
            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);

            // When & Then
            assertThatThrownBy(() -> knowledgeLearningService.getKnowledgeDetail(USER_ID, KNOWLEDGE_ID))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(e -> {
                        BusinessException be = (BusinessException) e;
                        assertThat(be.getCode()).isEqualTo(ResultCode.KNOWLEDGE_NOT_FOUND.getCode());
                    });
        }

        /**
         * Same stubs as the published case except that the progress query returns no rows.
         */
        @Test
        @DisplayName("获取知识详情无学习记录 - 应返回默认学习状态")
        void getKnowledgeDetail_NoProgress_ReturnsDefaultStatus() {
            // Given
            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectByKnowledgeId(KNOWLEDGE_ID)).thenReturn(List.of(mockVideoCourseware));
            // An empty list, not null, is what the service gets when the learner has no rows.
            when(knowledgeProgressMapper.selectList(any())).thenReturn(List.of());
            when(categoryMapper.selectById(1L)).thenReturn(mockCategory);
            when(knowledgeMapper.updateById(any(Knowledge.class))).thenReturn(1);

            // When
            StudentKnowledgeVO result = knowledgeLearningService.getKnowledgeDetail(USER_ID, KNOWLEDGE_ID);

            // Then
            assertThat(result.getLearningStatus()).isEqualTo(LearningStatus.NOT_STARTED.getCode());
            // With no progress row, each courseware falls back to NOT_STARTED, 0 progress and 0
            // seconds rather than nulls.
            assertThat(result.getCoursewares().get(0).getProgress()).isEqualTo(0);
            assertThat(result.getCoursewares().get(0).getDuration()).isEqualTo(0L);
        }
    }

    // ==================== 开始学习测试 ====================

    @Nested
    @DisplayName("开始学习测试")
    class StartLearningTest {

        /**
         * With no existing row, start must insert one filled from the user, department and course
         * ids.
         */
        @Test
        @DisplayName("首次开始学习 - 应创建进度记录")
        void startLearning_FirstTime_CreatesProgress() {
            // Given
            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectByKnowledgeId(KNOWLEDGE_ID)).thenReturn(List.of(mockVideoCourseware));
            // A count of zero is what sends the service down the insert branch.
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(0L);
            when(knowledgeProgressMapper.insert(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.startLearning(USER_ID, DEPARTMENT_ID, KNOWLEDGE_ID);

            // Then
            verify(knowledgeProgressMapper).insert(argThat(progress -> {
                // Assertions inside argThat throw on mismatch, so a failing field is reported by
                // name rather than as a bare argument mismatch.
                assertThat(progress.getUserId()).isEqualTo(USER_ID);
                assertThat(progress.getKnowledgeId()).isEqualTo(KNOWLEDGE_ID);
                assertThat(progress.getDepartmentId()).isEqualTo(DEPARTMENT_ID);
                // A new row begins NOT_STARTED with 0 percent and 0 seconds; reporting progress is
                // what moves it on.
                assertThat(progress.getStatus()).isEqualTo(LearningStatus.NOT_STARTED);
                assertThat(progress.getProgress()).isEqualTo(0);
                assertThat(progress.getDuration()).isEqualTo(0L);
                // Start gives the row the FREE source.
                assertThat(progress.getSource()).isEqualTo(LearningSource.FREE);
                return true;
            }));
        }

        /**
         * Starting twice must be idempotent: a count above zero skips the insert.
         */
        @Test
        @DisplayName("已有进度记录 - 不应重复创建")
        void startLearning_AlreadyStarted_DoesNotCreateAgain() {
            // Given
            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectByKnowledgeId(KNOWLEDGE_ID)).thenReturn(List.of(mockVideoCourseware));
            // Any positive count has this effect; 1 stands for a single existing row.
            when(knowledgeProgressMapper.selectCount(any())).thenReturn(1L);

            // When
            knowledgeLearningService.startLearning(USER_ID, DEPARTMENT_ID, KNOWLEDGE_ID);

            // Then
            verify(knowledgeProgressMapper, never()).insert(any(KnowledgeProgress.class));
        }

        /**
         * Only the exception type is checked here, not its code.
         */
        @Test
        @DisplayName("开始学习不存在的知识 - 应抛出异常")
        void startLearning_NotFound_ThrowsException() {
            // Given
            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(null);

            // When & Then
            assertThatThrownBy(() -> knowledgeLearningService.startLearning(USER_ID, DEPARTMENT_ID, KNOWLEDGE_ID))
                    .isInstanceOf(BusinessException.class);
        }
    }

    // ==================== 更新学习进度测试 ====================

    @Nested
    @DisplayName("更新学习进度测试")
    class UpdateProgressTest {

        /**
         * Reports 60 more seconds at 70 percent on the video courseware and checks how the stored
         * row is merged.
         */
        @Test
        @DisplayName("更新视频进度 - 应累加时长并保存播放位置")
        void updateProgress_Video_UpdatesDurationAndPosition() {
            // Given
            ProgressUpdateRequest request = new ProgressUpdateRequest();
            request.setCoursewareId(VIDEO_COURSEWARE_ID);
            request.setDuration(60L); // 增加60秒
            // 70 is below the 90 percent video mark, so the status must stay IN_PROGRESS.
            request.setProgress(70);
            // The position replaces the stored 180 rather than adding to it, unlike duration.
            request.setVideoPosition(420L);
            request.setSource(LearningSource.FREE);

            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            // A non-null result means the courseware was found for this course; a null here is the
            // refusal case further down.
            when(coursewareMapper.selectOne(any())).thenReturn(mockVideoCourseware);
            when(knowledgeProgressMapper.selectOne(any())).thenReturn(mockProgress);
            when(knowledgeProgressMapper.updateById(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.updateProgress(USER_ID, KNOWLEDGE_ID, request);

            // Then
            verify(knowledgeProgressMapper).updateById(argThat(progress -> {
                assertThat(progress.getDuration()).isEqualTo(360L); // 300 + 60
                assertThat(progress.getProgress()).isEqualTo(70);
                assertThat(progress.getVideoPosition()).isEqualTo(420L);
                assertThat(progress.getStatus()).isEqualTo(LearningStatus.IN_PROGRESS);
                return true;
            }));
        }

        /**
         * Video completion is driven by the reported percentage, with 90 as the mark.
         */
        @Test
        @DisplayName("视频进度达到90% - 应标记为完成")
        void updateProgress_VideoComplete_MarksCompleted() {
            // Given
            ProgressUpdateRequest request = new ProgressUpdateRequest();
            request.setCoursewareId(VIDEO_COURSEWARE_ID);
            request.setDuration(60L);
            // Exactly 90, so reaching the mark counts; 89 would leave the row in progress.
            request.setProgress(90);
            request.setVideoPosition(540L);
            request.setSource(LearningSource.FREE);

            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectOne(any())).thenReturn(mockVideoCourseware);
            when(knowledgeProgressMapper.selectOne(any())).thenReturn(mockProgress);
            when(knowledgeProgressMapper.updateById(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.updateProgress(USER_ID, KNOWLEDGE_ID, request);

            // Then
            verify(knowledgeProgressMapper).updateById(argThat(progress -> {
                assertThat(progress.getStatus()).isEqualTo(LearningStatus.COMPLETED);
                // Completion also stamps a complete time, which the service sets because the
                // fixture has none.
                assertThat(progress.getCompleteTime()).isNotNull();
                return true;
            }));
            // Completing a courseware asks for the course's credits to be checked.
            verify(knowledgeCreditService).checkCourseCompletion(KNOWLEDGE_ID, USER_ID);
        }

        /**
         * A training-sourced report that completes the courseware must sync the plan with the
         * request's plan id.
         */
        @Test
        @DisplayName("培训任务学习完成 - 应同步培训进度")
        void updateProgress_TrainingComplete_SyncsPlanProgress() {
            // Given
            ProgressUpdateRequest request = new ProgressUpdateRequest();
            request.setCoursewareId(VIDEO_COURSEWARE_ID);
            request.setDuration(60L);
            // 95 passes the 90 percent mark, so this report completes the courseware.
            request.setProgress(95);
            request.setVideoPosition(570L);
            // TRAINING plus a plan id in the request is what selects the plan sync; a FREE report
            // carries no plan.
            request.setSource(LearningSource.TRAINING);
            request.setPlanId(PLAN_ID);

            mockProgress.setCompleteTime(null); // 模拟未完成状态

            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectOne(any())).thenReturn(mockVideoCourseware);
            when(knowledgeProgressMapper.selectOne(any())).thenReturn(mockProgress);
            when(knowledgeProgressMapper.updateById(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.updateProgress(USER_ID, KNOWLEDGE_ID, request);

            // Then
            verify(planProgressService).syncKnowledgeProgress(PLAN_ID, USER_ID, KNOWLEDGE_ID);
        }

        @Test
        @DisplayName("课件不属于该课程 - 应抛出BAD_REQUEST异常")
        void updateProgress_CoursewareNotInKnowledge_ThrowsException() {
            // Given
            ProgressUpdateRequest request = new ProgressUpdateRequest();
            // The built service has no cap on one report's duration (ProgressUpdateRequest: "There
            // is no upper bound"); its BAD_REQUEST refusal is a courseware outside this course.
            request.setCoursewareId(DOCUMENT_COURSEWARE_ID);
            request.setDuration(60L);
            request.setProgress(50);
            request.setSource(LearningSource.FREE);

            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            // No match for this courseware within the course, so the service refuses with
            // BAD_REQUEST before reading any progress.
            when(coursewareMapper.selectOne(any())).thenReturn(null);

            // When & Then
            assertThatThrownBy(() -> knowledgeLearningService.updateProgress(USER_ID, KNOWLEDGE_ID, request))
                    .isInstanceOf(BusinessException.class)
                    .satisfies(e -> {
                        // Same cast pattern as the detail tests; only the code is compared.
                        BusinessException be = (BusinessException) e;
                        assertThat(be.getCode()).isEqualTo(ResultCode.BAD_REQUEST.getCode());
                    });
        }

        /**
         * Updating requires the row that start creates; update does not create one itself.
         */
        @Test
        @DisplayName("更新进度无学习记录 - 应抛出异常")
        void updateProgress_NoProgress_ThrowsException() {
            // Given
            ProgressUpdateRequest request = new ProgressUpdateRequest();
            request.setCoursewareId(VIDEO_COURSEWARE_ID);
            request.setDuration(60L);
            request.setProgress(50);
            request.setSource(LearningSource.FREE);

            when(knowledgeMapper.selectById(KNOWLEDGE_ID)).thenReturn(mockVideoKnowledge);
            when(coursewareMapper.selectOne(any())).thenReturn(mockVideoCourseware);
            // A missing row must raise an exception, and insert is never stubbed on this path.
            when(knowledgeProgressMapper.selectOne(any())).thenReturn(null);

            // When & Then
            assertThatThrownBy(() -> knowledgeLearningService.updateProgress(USER_ID, KNOWLEDGE_ID, request))
                    .isInstanceOf(BusinessException.class);
        }

        /**
         * Document coursewares complete on accumulated reading time rather than on a video mark.
         */
        @Test
        @DisplayName("文档学习时长达标 - 应标记为完成")
        void updateProgress_DocumentDurationMet_MarksCompleted() {
            // Given
            ProgressUpdateRequest request = new ProgressUpdateRequest();
            request.setCoursewareId(DOCUMENT_COURSEWARE_ID);
            request.setDuration(60L);
            // Progress 100 is sent as well, so both the percentage and the 310 accumulated seconds
            // point to completion here.
            request.setProgress(100);
            request.setSource(LearningSource.FREE);

            // A separate row with id 2 for the document courseware, so the shared video row is
            // untouched.
            KnowledgeProgress docProgress = new KnowledgeProgress();
            docProgress.setId(2L);
            docProgress.setUserId(USER_ID);
            docProgress.setKnowledgeId(mockDocumentKnowledge.getId());
            docProgress.setCoursewareId(DOCUMENT_COURSEWARE_ID);
            // Stored 250 plus the 60 reported gives 310 seconds, past the 300 seconds a document
            // needs when its course sets no estimated time.
            docProgress.setDuration(250L);
            docProgress.setStatus(LearningStatus.IN_PROGRESS);
            docProgress.setSource(LearningSource.FREE);

            // Keyed to 101, the document course id, which the call below passes as well.
            when(knowledgeMapper.selectById(mockDocumentKnowledge.getId())).thenReturn(mockDocumentKnowledge);
            when(coursewareMapper.selectOne(any())).thenReturn(mockDocumentCourseware);
            when(knowledgeProgressMapper.selectOne(any())).thenReturn(docProgress);
            when(knowledgeProgressMapper.updateById(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.updateProgress(USER_ID, mockDocumentKnowledge.getId(), request);

            // Then
            verify(knowledgeProgressMapper).updateById(argThat(progress -> {
                assertThat(progress.getStatus()).isEqualTo(LearningStatus.COMPLETED);
                assertThat(progress.getCompleteTime()).isNotNull();
                return true;
            }));
        }
    }

    // ==================== 完成学习测试 ====================

    @Nested
    @DisplayName("完成学习测试")
    class CompleteLearningTest {

        /**
         * Manual completion marks the learner's progress rows for the course as done.
         */
        @Test
        @DisplayName("手动完成学习 - 应更新状态为完成")
        void completeLearning_ManualComplete_UpdatesStatus() {
            // Given
            when(knowledgeProgressMapper.selectList(any())).thenReturn(List.of(mockProgress));
            when(knowledgeProgressMapper.updateById(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.completeLearning(USER_ID, KNOWLEDGE_ID);

            // Then
            verify(knowledgeProgressMapper).updateById(argThat(progress -> {
                assertThat(progress.getStatus()).isEqualTo(LearningStatus.COMPLETED);
                // Manual completion lifts progress from the stored 50 to 100, whatever was
                // reported before.
                assertThat(progress.getProgress()).isEqualTo(100);
                assertThat(progress.getCompleteTime()).isNotNull();
                return true;
            }));
        }

        /**
         * An already COMPLETED row is left as it is, so the complete time stamped earlier is not
         * overwritten.
         */
        @Test
        @DisplayName("已完成的学习 - 不应重复更新")
        void completeLearning_AlreadyCompleted_NoUpdate() {
            // Given
            mockProgress.setStatus(LearningStatus.COMPLETED);
            // The only row is COMPLETED, so there is nothing to write.
            when(knowledgeProgressMapper.selectList(any())).thenReturn(List.of(mockProgress));

            // When
            knowledgeLearningService.completeLearning(USER_ID, KNOWLEDGE_ID);

            // Then
            verify(knowledgeProgressMapper, never()).updateById(any(KnowledgeProgress.class));
        }

        /**
         * A training-sourced row with a plan id set, to show that completion alone does not touch
         * the plan.
         */
        @Test
        @DisplayName("培训任务完成学习 - 只标记完成，不同步培训进度")
        void completeLearning_TrainingSource_DoesNotSyncPlanProgress() {
            // Given
            mockProgress.setSource(LearningSource.TRAINING);
            mockProgress.setPlanId(PLAN_ID);

            when(knowledgeProgressMapper.selectList(any())).thenReturn(List.of(mockProgress));
            when(knowledgeProgressMapper.updateById(any(KnowledgeProgress.class))).thenReturn(1);

            // When
            knowledgeLearningService.completeLearning(USER_ID, KNOWLEDGE_ID);

            // Then
            // The built service syncs plan progress from updateProgress only; complete marks the
            // rows.
            verify(planProgressService, never()).syncKnowledgeProgress(PLAN_ID, USER_ID, KNOWLEDGE_ID);
        }

        /**
         * Completing a course the learner never started is a quiet no-op rather than an error.
         */
        @Test
        @DisplayName("完成学习无进度记录 - 不报错也不更新")
        void completeLearning_NoProgress_UpdatesNothing() {
            // Given
            when(knowledgeProgressMapper.selectList(any())).thenReturn(List.of());

            // When & Then
            assertThatCode(() -> knowledgeLearningService.completeLearning(USER_ID, KNOWLEDGE_ID))
                    .doesNotThrowAnyException();
            // With an empty list there is no row to update, so no write may happen.
            verify(knowledgeProgressMapper, never()).updateById(any(KnowledgeProgress.class));
        }
    }
}
