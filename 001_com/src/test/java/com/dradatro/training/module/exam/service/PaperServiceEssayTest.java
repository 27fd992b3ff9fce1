/*
 * Unit tests for how PaperServiceImpl.createAutoPaper handles essay questions, run against Mockito
 * mocks rather than a database. Each test builds a DTO whose single, multiple and judge counts are
 * zero, so only the essay settings vary. It stubs the department lookup, and where needed the
 * question query and the insert calls, then checks either the paper and link rows written or the
 * BusinessException raised. Under MockitoExtension's default strict stubbing, a stub the service
 * never calls fails the test, so each test stubs only the calls its path is expected to make.
 */
package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.module.exam.dto.AutoPaperDTO;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.impl.PaperServiceImpl;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 自动组卷包含简答题 — Service 单元测试
 * <p>
 * • 包含简答题（essayCount > 0）：正常创建 + 数量不足拒绝 + 分值为空拒绝
 * • 不包含简答题（essayCount = null/0）：原有逻辑不受影响
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("自动组卷简答题测试")
class PaperServiceEssayTest {

    @Mock private PaperQuestionMapper paperQuestionMapper;
    @Mock private QuestionMapper questionMapper;
    @Mock private QuestionService questionService;
    @Mock private DepartmentMapper departmentMapper;
    @Mock private UserMapper userMapper;
    @Mock private ExamMapper examMapper;
    @Mock private PaperMapper paperMapper;

    /**
     * Rebuilt before every test, so no stub or recorded call carries over between tests.
     */
    private PaperServiceImpl paperService;

    private static final Long DEPT_ID = 1L;

    @BeforeEach
    void setUp() {
        // The constructor takes six collaborators but not the paper mapper, so that one is set
        // separately below.
        paperService = new PaperServiceImpl(
                paperQuestionMapper, questionMapper, questionService,
                departmentMapper, userMapper, examMapper);
        // Puts the mock into the inherited baseMapper field by reflection; without it, paper
        // inserts would not reach paperMapper and could not be stubbed or verified.
        ReflectionTestUtils.setField(paperService, "baseMapper", paperMapper);
    }

    // ==================== 辅助方法 ====================

    private Department mockDept() {
        // Only id and name are set; tests return this object from selectById(DEPT_ID) so the
        // department check passes.
        Department dept = new Department();
        dept.setId(DEPT_ID);
        dept.setName("测试部门");
        return dept;
    }

    /** 构造 N 道已发布的简答题 */
    private List<Question> buildEssayQuestions(int count) {
        List<Question> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Question q = new Question();
            // Ids start at 100 and stay distinct, for example count 3 gives 100, 101 and 102, so
            // picked questions can be told apart.
            q.setId((long) (100 + i));
            q.setType(QuestionType.ESSAY);
            q.setStatus(ContentStatus.PUBLISHED);
            q.setDepartmentId(DEPT_ID);
            list.add(q);
        }
        return list;
    }

    /** 简答题之外的其他题型数量为 0 */
    private AutoPaperDTO buildBaseDto() {
        // Title, duration, pass score and department are filled so that only the essay fields
        // decide each test's outcome.
        AutoPaperDTO dto = new AutoPaperDTO();
        dto.setTitle("自动组卷测试");
        dto.setDuration(60);
        dto.setPassScore(60);
        dto.setDepartmentId(DEPT_ID);
        // 单选/多选/判断全 0
        dto.setSingleCount(0);
        dto.setSingleScore(0);
        dto.setMultipleCount(0);
        dto.setMultipleScore(0);
        dto.setJudgeCount(0);
        dto.setJudgeScore(0);
        return dto;
    }

    // ==================== 包含简答题场景 ====================

    @Nested
    @DisplayName("essayCount > 0 场景")
    class WithEssayTest {

        @Test
        @DisplayName("essayCount=2，库中有3题 — 正常创建，totalScore 含简答分")
        void createAutoPaper_withEssay_success() {
            // Two essays at 15 points each, drawn from a pool of three, so the service has more
            // candidates than it needs.
            AutoPaperDTO dto = buildBaseDto();
            dto.setEssayCount(2);
            dto.setEssayScore(15);

            when(departmentMapper.selectById(DEPT_ID)).thenReturn(mockDept());
            // The any matcher returns the same three essays for every question query, whatever
            // conditions the wrapper carries.
            when(questionMapper.selectList(any(LambdaQueryWrapper.class)))
                    .thenReturn(buildEssayQuestions(3));
            when(paperMapper.insert(any(Paper.class)))
                    .thenAnswer(inv -> {
                        Paper p = inv.getArgument(0);
                        p.setId(1L);
                        return 1;
                    });
            // Each link insert reports one affected row; the verify below expects exactly two of
            // them, one per selected essay.
            when(paperQuestionMapper.insert(any(PaperQuestion.class))).thenReturn(1);

            paperService.createAutoPaper(dto);

            // 验证 totalScore = 2 * 15 = 30
            verify(paperMapper).insert(argThat((Paper paper) ->
                    paper.getTotalScore().intValue() == 30));
            // 验证中间表插入次数 = 2（选2道）
            verify(paperQuestionMapper, times(2)).insert(any(PaperQuestion.class));
        }

        @Test
        @DisplayName("essayCount=3，库中只有2题 — BAD_REQUEST 简答题数量不足")
        void createAutoPaper_withEssay_insufficient() {
            AutoPaperDTO dto = buildBaseDto();
            dto.setEssayCount(3);
            // Three essays are requested but only two exist, so the request cannot be met.
            dto.setEssayScore(10);

            when(departmentMapper.selectById(DEPT_ID)).thenReturn(mockDept());
            when(questionMapper.selectList(any(LambdaQueryWrapper.class)))
                    .thenReturn(buildEssayQuestions(2));

            // No insert is stubbed, so under strict stubbing the test expects the rejection to
            // come before any paper is written.
            assertThatThrownBy(() -> paperService.createAutoPaper(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("简答题");
        }

        @Test
        @DisplayName("essayCount=2，essayScore=null — BAD_REQUEST 简答题分值不能为空")
        void createAutoPaper_withEssay_missingScore() {
            AutoPaperDTO dto = buildBaseDto();
            dto.setEssayCount(2);
            // A count with no score must be refused, because the total score would otherwise be
            // undefined.
            dto.setEssayScore(null);

            // Only the department stub is given, so the score check is expected to fail without a
            // question query being stubbed.
            when(departmentMapper.selectById(DEPT_ID)).thenReturn(mockDept());

            assertThatThrownBy(() -> paperService.createAutoPaper(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("简答题分值不能为空");
        }

        @Test
        @DisplayName("essayCount=2，essayScore=0 — BAD_REQUEST 简答题分值不能为空")
        void createAutoPaper_withEssay_zeroScore() {
            AutoPaperDTO dto = buildBaseDto();
            dto.setEssayCount(2);
            // A zero score gets the same message as a missing one, so both cases fall under the
            // same non-empty rule.
            dto.setEssayScore(0);

            when(departmentMapper.selectById(DEPT_ID)).thenReturn(mockDept());

            assertThatThrownBy(() -> paperService.createAutoPaper(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("简答题分值不能为空");
        }
    }

    // ==================== 不包含简答题场景 ====================

    @Nested
    @DisplayName("essayCount = null/0 场景（不影响原有逻辑）")
    class WithoutEssayTest {

        @Test
        @DisplayName("essayCount=null — 原有逻辑不受影响，totalScore=0")
        void createAutoPaper_noEssay_nullCount() {
            AutoPaperDTO dto = buildBaseDto();
            // A null count is the case where the DTO never mentions essays at all.
            dto.setEssayCount(null);
            dto.setEssayScore(null);

            when(departmentMapper.selectById(DEPT_ID)).thenReturn(mockDept());
            // No question stub is given, so any question query here returns Mockito's default
            // empty list.
            when(paperMapper.insert(any(Paper.class)))
                    .thenAnswer(inv -> {
                        Paper p = inv.getArgument(0);
                        p.setId(1L);
                        return 1;
                    });

            paperService.createAutoPaper(dto);

            // totalScore = 0
            verify(paperMapper).insert(argThat((Paper paper) ->
                    paper.getTotalScore().intValue() == 0));
            // 不应插入试卷题目关联
            verify(paperQuestionMapper, never()).insert(any());
        }

        @Test
        @DisplayName("essayCount=0 — 原有逻辑不受影响")
        void createAutoPaper_noEssay_zeroCount() {
            AutoPaperDTO dto = buildBaseDto();
            // Zero count with zero score must not trip the missing-score rule, because that rule
            // applies only when essays are requested.
            dto.setEssayCount(0);
            dto.setEssayScore(0);

            when(departmentMapper.selectById(DEPT_ID)).thenReturn(mockDept());
            when(paperMapper.insert(any(Paper.class)))
                    .thenAnswer(inv -> {
                        Paper p = inv.getArgument(0);
                        p.setId(1L);
                        return 1;
                    });

            paperService.createAutoPaper(dto);

            // Same outcome as the null case: a zero total and no link rows, so zero and null
            // counts are treated alike.
            verify(paperMapper).insert(argThat((Paper paper) ->
                    paper.getTotalScore().intValue() == 0));
            verify(paperQuestionMapper, never()).insert(any());
        }
    }
}
