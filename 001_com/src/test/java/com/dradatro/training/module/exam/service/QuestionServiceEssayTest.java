/*
 * Tests the essay-question rules of QuestionServiceImpl in isolation, with every mapper a Mockito
 * mock and the question mapper put into the service by reflection before each test. The create and
 * update tests send an ESSAY DTO and check that a blank reference answer raises a
 * BusinessException, or that the entity passed to insert or updateById has null options even when
 * the DTO carried some. The create tests also stub the static UserContextHolder so the service
 * sees a lecturer in department 1. The publish tests load a DRAFT question through selectById and
 * check that a missing analysis blocks publishing for both essay and single-choice questions.
 */
package com.dradatro.training.module.exam.service;

import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.module.exam.dto.QuestionDTO;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.entity.QuestionCategory;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionCategoryMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.impl.QuestionServiceImpl;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 简答题管理测试
 * <p>
 * 覆盖：
 * - ESSAY 创建时 options 强制存库为 null（前端传入选项不入库）
 * - answer 为空时抛出 BAD_REQUEST
 * - 发布前 analysis 校验（空则抛出 BAD_REQUEST）
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("简答题题目管理测试")
class QuestionServiceEssayTest {

    @Mock
    private QuestionCategoryMapper questionCategoryMapper;

    @Mock
    private DepartmentMapper departmentMapper;

    @Mock
    private UserMapper userMapper;

    @Mock
    private PaperQuestionMapper paperQuestionMapper;

    /**
     * Handed to the service as its baseMapper rather than through the constructor, so every
     * selectById, insert and updateById stub below must go on this mock.
     */
    @Mock
    private QuestionMapper questionMapper;

    private QuestionServiceImpl questionService;

    /**
     * Fixed ids shared by the stubs and DTOs: each lookup is stubbed for exactly these values, so
     * a DTO carrying another id would reach a mapper that returns null.
     */
    private static final Long DEPT_ID = 1L;
    private static final Long CATEGORY_ID = 10L;
    private static final Long USER_ID = 99L;

    /**
     * Runs before each test, including those in the nested classes, so each test gets a new
     * service wired to that test's fresh mocks.
     */
    @BeforeEach
    void setUp() {
        questionService = new QuestionServiceImpl(
                questionCategoryMapper,
                departmentMapper,
                userMapper,
                paperQuestionMapper
        );
        // The constructor takes no question mapper, and the service reads it from a field named
        // baseMapper. Setting it here makes the service's own selects and writes hit the mock;
        // without it they would never reach the stubs.
        ReflectionTestUtils.setField(questionService, "baseMapper", questionMapper);
    }

    // =====================================================================
    // 子测试类：createQuestion — ESSAY 类型
    // =====================================================================

    @Nested
    @DisplayName("createQuestion — 简答题")
    class CreateEssayQuestionTest {

        /**
         * Builds a valid essay DTO apart from the answer and options under test, so each test
         * changes only the field it is about; the analysis is filled so that a failure can only
         * come from the answer.
         */
        private QuestionDTO buildEssayDto(String answer, List<QuestionDTO.OptionDTO> options) {
            QuestionDTO dto = new QuestionDTO();
            dto.setType("ESSAY");
            dto.setContent("请描述高速公路救援时警示标志的摆放规范");
            dto.setAnswer(answer);
            dto.setAnalysis("应在故障车辆后方150米处放置警示标志...");
            dto.setCategoryId(CATEGORY_ID);
            dto.setOptions(options);
            return dto;
        }

        @Test
        @DisplayName("正常创建简答题 — 成功，options 存库为 null")
        void createEssay_success_optionsNull() {
            // One option is sent on purpose, so the test can show that options from the client are
            // dropped before storage for an essay question.
            QuestionDTO.OptionDTO opt = new QuestionDTO.OptionDTO();
            opt.setKey("A");
            opt.setValue("选项A");
            QuestionDTO dto = buildEssayDto("高速公路救援规范答案", List.of(opt));

            // The service reads the caller from UserContextHolder; this context gives a LECTURER
            // in DEPT_ID, matching the department stub below.
            UserContext ctx = new UserContext();
            ctx.setUserId(USER_ID);
            ctx.setRole("LECTURER");
            ctx.setDepartmentId(DEPT_ID);

            QuestionCategory category = new QuestionCategory();
            category.setId(CATEGORY_ID);

            Department dept = new Department();
            dept.setId(DEPT_ID);

            // MockitoExtension uses strict stubs, so a stub that is never called fails the test.
            // Both lookups are therefore required steps of createQuestion here, with category 10
            // and department 1.
            when(questionCategoryMapper.selectById(CATEGORY_ID)).thenReturn(category);
            when(departmentMapper.selectById(DEPT_ID)).thenReturn(dept);
            // Copies the database's generated-key write-back: insert sets id 1 on the entity it
            // receives, and createQuestion must return that id, which the assertion below checks.
            when(questionMapper.insert(any(Question.class))).thenAnswer(inv -> {
                Question q = inv.getArgument(0);
                q.setId(1L);
                return 1;
            });

            // The static mock only applies inside this try block and is closed at its end, so
            // UserContextHolder behaves normally again for the other tests.
            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(ctx);

                Long id = questionService.createQuestion(dto);

                // The matcher checks both conditions on the single inserted entity: the type was
                // turned from the string "ESSAY" into QuestionType.ESSAY, and options are null
                // even though one option was sent.
                assertThat(id).isEqualTo(1L);
                // options 应强制存为 null
                verify(questionMapper).insert(argThat(q ->
                        q.getOptions() == null && QuestionType.ESSAY.equals(q.getType())));
            }
        }

        @Test
        @DisplayName("创建简答题 — answer 为空抛 BAD_REQUEST")
        void createEssay_missingAnswer_throwsException() {
            // An empty string must count as a missing answer, not as a valid value. Because of
            // strict stubbing, the category and department stubs show that both lookups happen
            // before the answer check throws.
            QuestionDTO dto = buildEssayDto("", null);

            UserContext ctx = new UserContext();
            ctx.setUserId(USER_ID);
            ctx.setRole("LECTURER");
            ctx.setDepartmentId(DEPT_ID);

            QuestionCategory category = new QuestionCategory();
            category.setId(CATEGORY_ID);

            Department dept = new Department();
            dept.setId(DEPT_ID);

            when(questionCategoryMapper.selectById(CATEGORY_ID)).thenReturn(category);
            when(departmentMapper.selectById(DEPT_ID)).thenReturn(dept);

            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(ctx);

                assertThatThrownBy(() -> questionService.createQuestion(dto))
                        .isInstanceOf(BusinessException.class)
                        .hasMessageContaining("请填写参考答案");
            }
        }

        @Test
        @DisplayName("创建简答题 — answer 为 null 抛 BAD_REQUEST")
        void createEssay_nullAnswer_throwsException() {
            // Same case with null instead of an empty string; both must end with the same "fill in
            // the reference answer" message.
            QuestionDTO dto = buildEssayDto(null, null);

            UserContext ctx = new UserContext();
            ctx.setUserId(USER_ID);
            ctx.setRole("LECTURER");
            ctx.setDepartmentId(DEPT_ID);

            QuestionCategory category = new QuestionCategory();
            category.setId(CATEGORY_ID);

            Department dept = new Department();
            dept.setId(DEPT_ID);

            when(questionCategoryMapper.selectById(CATEGORY_ID)).thenReturn(category);
            when(departmentMapper.selectById(DEPT_ID)).thenReturn(dept);

            try (MockedStatic<UserContextHolder> mocked = mockStatic(UserContextHolder.class)) {
                mocked.when(UserContextHolder::getContext).thenReturn(ctx);

                assertThatThrownBy(() -> questionService.createQuestion(dto))
                        .isInstanceOf(BusinessException.class)
                        .hasMessageContaining("请填写参考答案");
            }
        }
    }

    // =====================================================================
    // 子测试类：updateQuestion — ESSAY 类型
    // =====================================================================

    @Nested
    @DisplayName("updateQuestion — 简答题")
    class UpdateEssayQuestionTest {

        /**
         * The update path loads the stored question by the DTO's id, so selectById(1L) must return
         * it before any check. Here the user context and department are not stubbed.
         */
        @Test
        @DisplayName("更新简答题 — answer 为空抛 BAD_REQUEST")
        void updateEssay_missingAnswer_throwsException() {
            Question existing = new Question();
            existing.setId(1L);
            existing.setType(QuestionType.ESSAY);

            QuestionDTO dto = new QuestionDTO();
            dto.setId(1L);
            dto.setType("ESSAY");
            dto.setContent("题干内容");
            // Blank answer on update; it must be rejected with the same message as on create.
            dto.setAnswer("");  // 空答案
            dto.setAnalysis("解析内容");
            dto.setCategoryId(CATEGORY_ID);

            QuestionCategory category = new QuestionCategory();
            category.setId(CATEGORY_ID);

            when(questionMapper.selectById(1L)).thenReturn(existing);
            // Strict stubbing makes this stub required as well, so the category is looked up
            // before the blank answer is rejected.
            when(questionCategoryMapper.selectById(CATEGORY_ID)).thenReturn(category);

            assertThatThrownBy(() -> questionService.updateQuestion(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("请填写参考答案");
        }

        @Test
        @DisplayName("更新简答题 — options 入参非空，存库强制为 null")
        void updateEssay_optionsForceNull() {
            Question existing = new Question();
            existing.setId(1L);
            existing.setType(QuestionType.ESSAY);

            QuestionDTO.OptionDTO opt = new QuestionDTO.OptionDTO();
            opt.setKey("A");
            opt.setValue("错误选项");

            QuestionDTO dto = new QuestionDTO();
            dto.setId(1L);
            dto.setType("ESSAY");
            dto.setContent("题干内容");
            dto.setAnswer("参考答案");
            dto.setAnalysis("解析内容");
            dto.setCategoryId(CATEGORY_ID);
            // The option is sent while the stored question is already ESSAY; the entity given to
            // updateById must still have null options.
            dto.setOptions(List.of(opt));  // 入参携带选项

            QuestionCategory category = new QuestionCategory();
            category.setId(CATEGORY_ID);

            when(questionMapper.selectById(1L)).thenReturn(existing);
            when(questionCategoryMapper.selectById(CATEGORY_ID)).thenReturn(category);
            // updateById reports one affected row, so the update is treated as having succeeded.
            when(questionMapper.updateById(any())).thenReturn(1);

            questionService.updateQuestion(dto);

            // 存库时 options 必须为 null
            verify(questionMapper).updateById(argThat(q -> q.getOptions() == null));
        }
    }

    // =====================================================================
    // 子测试类：publishQuestion — analysis 校验
    // =====================================================================

    @Nested
    @DisplayName("publishQuestion — analysis 校验")
    class PublishQuestionTest {

        @Test
        @DisplayName("发布简答题 — analysis 为空抛 BAD_REQUEST")
        void publishEssay_missingAnalysis_throwsException() {
            Question question = new Question();
            question.setId(1L);
            question.setType(QuestionType.ESSAY);
            // An empty analysis is treated as missing; the question is still in DRAFT, so this
            // failure can only come from the analysis check.
            question.setAnalysis("");  // 答案解析为空
            question.setStatus(ContentStatus.DRAFT);

            when(questionMapper.selectById(1L)).thenReturn(question);

            // Only selectById is stubbed, so the call must throw before any write; updateById is
            // not expected.
            assertThatThrownBy(() -> questionService.publishQuestion(1L))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("请填写答案解析后再发布");
        }

        @Test
        @DisplayName("发布简答题 — analysis 非空正常发布")
        void publishEssay_withAnalysis_success() {
            Question question = new Question();
            question.setId(1L);
            question.setType(QuestionType.ESSAY);
            question.setAnalysis("解析内容不为空");
            question.setStatus(ContentStatus.DRAFT);

            // With a filled analysis the DRAFT question must move on: the service writes it back
            // through updateById.
            when(questionMapper.selectById(1L)).thenReturn(question);
            when(questionMapper.updateById(any())).thenReturn(1);

            questionService.publishQuestion(1L);

            // Checks the status on the entity passed to updateById, so the service must set
            // PUBLISHED on the loaded question before it saves it.
            verify(questionMapper).updateById(argThat(q ->
                    q.getStatus() == ContentStatus.PUBLISHED));
        }

        /**
         * A single-choice question with null analysis gets the same rejection, so the analysis
         * check is not limited to essays, and null counts as missing as well as an empty string.
         */
        @Test
        @DisplayName("发布客观题 — analysis 为空也应抛 BAD_REQUEST（统一校验）")
        void publishObjective_missingAnalysis_throwsException() {
            Question question = new Question();
            question.setId(2L);
            question.setType(QuestionType.SINGLE);
            question.setAnalysis(null);  // 答案解析为空
            question.setStatus(ContentStatus.DRAFT);

            when(questionMapper.selectById(2L)).thenReturn(question);

            // Same message as in the essay case, so both question types share one check and one
            // message.
            assertThatThrownBy(() -> questionService.publishQuestion(2L))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("请填写答案解析后再发布");
        }
    }
}
