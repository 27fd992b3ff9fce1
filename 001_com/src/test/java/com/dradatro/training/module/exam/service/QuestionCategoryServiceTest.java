/*
 * Unit tests for the question category service, run against Mockito mocks of the category,
 * department and question mappers, so no database is involved. Each nested group drives one
 * service method (create, update, delete, detail or tree). It stubs the mapper calls that method
 * makes, then checks either the returned value or the BusinessException message. The shared
 * fixture is a two-level hierarchy: a root category with id 1 and a child with id 2 under it, both
 * in department 1, rebuilt before every test. MockitoExtension uses strict stubbing by default, so
 * a stub the service never calls fails the test, and the stubs in each case therefore also pin
 * down which lookups the service performs on that path.
 */
package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.module.exam.dto.QuestionCategoryDTO;
import com.dradatro.training.module.exam.entity.QuestionCategory;
import com.dradatro.training.module.exam.mapper.QuestionCategoryMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.impl.QuestionCategoryServiceImpl;
import com.dradatro.training.module.exam.vo.QuestionCategoryVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.mapper.DepartmentMapper;

import java.time.LocalDateTime;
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

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * 题目分类服务测试类
 * 测试题目分类服务的各种业务场景，包括：
 * <ul>
 *   <li>创建分类：正常创建、部门不存在、父分类不存在、同级同名</li>
 *   <li>更新分类：正常更新、分类不存在、循环引用检测</li>
 *   <li>删除分类：分类不存在、存在子分类、存在关联题目</li>
 *   <li>分类详情：获取详情、分类不存在</li>
 *   <li>分类树结构：树形构建、按部门筛选</li>
 * </ul>
 *
 * @see QuestionCategoryService
 */
@ExtendWith(MockitoExtension.class)
@DisplayName("题目分类服务测试")
class QuestionCategoryServiceTest {

    /**
     * Stands in for the service's inherited base mapper; it is not a constructor argument but is
     * planted into that field in setUp, so every category read, count, insert and update lands
     * here.
     */
    @Mock
    private QuestionCategoryMapper questionCategoryMapper;

    /**
     * Answers the department existence and name lookups that create, detail and tree rely on.
     */
    @Mock
    private DepartmentMapper departmentMapper;

    /**
     * Supplies question data: delete refuses when its count is non-zero, and the tree reads
     * question rows from it.
     */
    @Mock
    private QuestionMapper questionMapper;

    /**
     * Built by hand in setUp; the constructor takes only the department and question mappers, so
     * the category mapper has to be set separately.
     */
    private QuestionCategoryServiceImpl questionCategoryService;

    /**
     * Fixture entities recreated before each test so no test sees another test's changes.
     */
    private Department mockDepartment;
    private QuestionCategory mockCategory;
    private QuestionCategory mockParentCategory;

    /**
     * Runs before every test, including those in the nested classes, so each one starts from a
     * fresh service and unmodified fixtures.
     */
    @BeforeEach
    void setUp() {
        // 创建服务实例并注入依赖
        questionCategoryService = new QuestionCategoryServiceImpl(
                departmentMapper,
                questionMapper
        );

        // 手动注入基类的 baseMapper (BaseMapper 字段)
        ReflectionTestUtils.setField(questionCategoryService, "baseMapper", questionCategoryMapper);

        // 初始化测试数据
        mockDepartment = new Department();
        mockDepartment.setId(1L);
        mockDepartment.setName("测试部门");

        mockParentCategory = new QuestionCategory();
        mockParentCategory.setId(1L);
        mockParentCategory.setName("父分类");
        // A parentId of 0 marks a root; the tree test expects this entity to come back as the only
        // top-level node.
        mockParentCategory.setParentId(0L);
        mockParentCategory.setDepartmentId(1L);
        mockParentCategory.setSortOrder(0);
        mockParentCategory.setCreateTime(LocalDateTime.now());

        mockCategory = new QuestionCategory();
        mockCategory.setId(2L);
        mockCategory.setName("子分类");
        // Points at the parent's id 1, so the tree nests this node under it and the detail view
        // resolves its parent name to 父分类.
        mockCategory.setParentId(1L);
        // Same department as the parent, which the update tests assume when they load both.
        mockCategory.setDepartmentId(1L);
        mockCategory.setSortOrder(1);
        mockCategory.setCreateTime(LocalDateTime.now());
    }

    // ==================== 创建分类测试 ====================

    @Nested
    @DisplayName("创建分类测试")
    class CreateCategoryTest {

        /**
         * Happy path: department 1 is found, zero same-name siblings are counted, then insert
         * runs; the returned 100 can only come from the entity the insert answer changed, which
         * shows the service reads the id back off the saved entity.
         */
        @Test
        @DisplayName("正常创建分类 - 应该成功")
        void createCategory_Success() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("新分类");
            dto.setDepartmentId(1L);
            // With parentId 0 the service is expected to skip the parent lookup, so no category
            // selectById is stubbed here.
            dto.setParentId(0L);
            dto.setSortOrder(0);

            // mock - 部门存在
            when(departmentMapper.selectById(1L)).thenReturn(mockDepartment);

            // mock - 同级无同名分类
            when(questionCategoryMapper.selectCount(any())).thenReturn(0L);

            // mock - 保存成功
            when(questionCategoryMapper.insert(any(QuestionCategory.class))).thenAnswer(invocation -> {
                // Mimics the database filling a generated key into the passed entity.
                QuestionCategory category = invocation.getArgument(0);
                category.setId(100L);
                return 1;
            });

            // when - 执行测试
            Long result = questionCategoryService.createCategory(dto);

            // then - 验证结果
            assertThat(result).isEqualTo(100L);
            // Exactly one insert on success, with no second save.
            verify(questionCategoryMapper, times(1)).insert(any(QuestionCategory.class));
        }

        /**
         * Only the department lookup is stubbed, so its null result has to stop the call before
         * any sibling count or insert.
         */
        @Test
        @DisplayName("创建分类 - 部门不存在应抛出异常")
        void createCategory_DepartmentNotFound_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("新分类");
            dto.setDepartmentId(999L);
            dto.setParentId(0L);

            // mock - 部门不存在
            when(departmentMapper.selectById(999L)).thenReturn(null);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.createCategory(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("部门不存在");
        }

        /**
         * The non-zero parentId 999 triggers the parent lookup on the category mapper; its null
         * result must raise 父分类不存在 before the duplicate-name count, which is left unstubbed.
         */
        @Test
        @DisplayName("创建分类 - 父分类不存在应抛出异常")
        void createCategory_ParentNotFound_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("新分类");
            dto.setDepartmentId(1L);
            dto.setParentId(999L);

            // mock - 部门存在
            when(departmentMapper.selectById(1L)).thenReturn(mockDepartment);

            // mock - 父分类不存在
            when(questionCategoryMapper.selectById(999L)).thenReturn(null);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.createCategory(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("父分类不存在");
        }

        /**
         * The count stub ignores its wrapper, so this checks only that a non-zero count (here 1)
         * is rejected, not which name or level the query filters on.
         */
        @Test
        @DisplayName("创建分类 - 同级同名分类已存在应抛出异常")
        void createCategory_DuplicateName_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("已存在分类");
            dto.setDepartmentId(1L);
            dto.setParentId(0L);

            // mock - 部门存在
            when(departmentMapper.selectById(1L)).thenReturn(mockDepartment);

            // mock - 同名分类已存在
            when(questionCategoryMapper.selectCount(any())).thenReturn(1L);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.createCategory(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("同名分类");
        }

        /**
         * A null parentId must be stored as 0, the root marker, and like 0 it needs no parent
         * lookup.
         */
        @Test
        @DisplayName("创建分类 - parentId为null时应默认为0")
        void createCategory_NullParentId_DefaultsToZero() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setName("新分类");
            dto.setDepartmentId(1L);
            dto.setParentId(null);

            // mock - 部门存在
            when(departmentMapper.selectById(1L)).thenReturn(mockDepartment);

            // mock - 无同名分类
            when(questionCategoryMapper.selectCount(any())).thenReturn(0L);

            // mock - 保存成功
            when(questionCategoryMapper.insert(any(QuestionCategory.class))).thenAnswer(invocation -> {
                QuestionCategory category = invocation.getArgument(0);
                // Asserting inside the answer checks the entity at the moment insert receives it.
                assertThat(category.getParentId()).isEqualTo(0L);
                category.setId(100L);
                return 1;
            });

            // when - 执行测试
            questionCategoryService.createCategory(dto);

            // then - 验证parentId被设置为0
            verify(questionCategoryMapper).insert(argThat((QuestionCategory c) -> c.getParentId().equals(0L)));
        }
    }

    // ==================== 更新分类测试 ====================

    @Nested
    @DisplayName("更新分类测试")
    class UpdateCategoryTest {

        /**
         * The two selectById stubs are keyed by argument: id 2 loads the category being edited and
         * id 1 loads the requested parent, and the count of 0 lets updateById run.
         */
        @Test
        @DisplayName("正常更新分类 - 应该成功")
        void updateCategory_Success() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            // The dto carries no departmentId, so the department in play is the one on the stored
            // category.
            dto.setId(2L);
            dto.setName("更新后的名称");
            dto.setParentId(1L);
            dto.setSortOrder(5);

            // mock - 分类存在
            when(questionCategoryMapper.selectById(2L)).thenReturn(mockCategory);
            // mock - 父分类存在且同部门
            when(questionCategoryMapper.selectById(1L)).thenReturn(mockParentCategory);

            // mock - 无同名分类（排除自己）
            when(questionCategoryMapper.selectCount(any())).thenReturn(0L);

            // mock - 更新成功
            when(questionCategoryMapper.updateById(any(QuestionCategory.class))).thenReturn(1);

            // when - 执行测试
            questionCategoryService.updateCategory(dto);

            // then - 验证结果
            verify(questionCategoryMapper, times(1)).updateById(any(QuestionCategory.class));
        }

        /**
         * No stubs at all: a null id must be rejected before any mapper call.
         */
        @Test
        @DisplayName("更新分类 - ID为空应抛出异常")
        void updateCategory_NullId_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setId(null);
            dto.setName("更新名称");

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.updateCategory(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("ID不能为空");
        }

        /**
         * Only the exception type is checked here, not the message.
         */
        @Test
        @DisplayName("更新分类 - 分类不存在应抛出异常")
        void updateCategory_CategoryNotFound_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setId(999L);
            dto.setName("更新名称");

            // mock - 分类不存在
            when(questionCategoryMapper.selectById(999L)).thenReturn(null);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.updateCategory(dto))
                    .isInstanceOf(BusinessException.class);
        }

        /**
         * Only the id-2 lookup is stubbed, so the self-parent check runs after the category is
         * loaded but before any parent lookup or name count; for example, id 2 with parentId 2 is
         * rejected.
         */
        @Test
        @DisplayName("更新分类 - 不能将自己设为父分类")
        void updateCategory_SelfAsParent_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setId(2L);
            dto.setName("更新名称");
            dto.setParentId(2L);

            // mock - 分类存在
            when(questionCategoryMapper.selectById(2L)).thenReturn(mockCategory);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.updateCategory(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("不能将自己设为父分类");
        }

        /**
         * Same stubs as the success case except that the count returns 1, so the name conflict is
         * the only difference.
         */
        @Test
        @DisplayName("更新分类 - 同级同名分类已存在应抛出异常")
        void updateCategory_DuplicateName_ThrowsException() {
            // given - 准备测试dto
            QuestionCategoryDTO dto = new QuestionCategoryDTO();
            dto.setId(2L);
            dto.setName("已存在分类");
            dto.setParentId(1L);

            // mock - 分类存在
            when(questionCategoryMapper.selectById(2L)).thenReturn(mockCategory);
            // mock - 父分类存在且同部门
            when(questionCategoryMapper.selectById(1L)).thenReturn(mockParentCategory);

            // mock - 同名分类已存在
            when(questionCategoryMapper.selectCount(any())).thenReturn(1L);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.updateCategory(dto))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("同名分类");
        }
    }

    // ==================== 删除分类测试 ====================

    @Nested
    @DisplayName("删除分类测试")
    class DeleteCategoryTest {

        /**
         * Deleting a missing id fails on the existence check; only the type is asserted.
         */
        @Test
        @DisplayName("删除分类 - 分类不存在应抛出异常")
        void deleteCategory_NotFound_ThrowsException() {
            // mock - 分类不存在
            when(questionCategoryMapper.selectById(999L)).thenReturn(null);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.deleteCategory(999L))
                    .isInstanceOf(BusinessException.class);
        }

        /**
         * The category-mapper count stands for the child check; returning 1 stops deletion before
         * questions are counted, which is why questionMapper is not stubbed.
         */
        @Test
        @DisplayName("删除分类 - 存在子分类应抛出异常")
        void deleteCategory_HasChildren_ThrowsException() {
            // mock - 分类存在
            when(questionCategoryMapper.selectById(1L)).thenReturn(mockParentCategory);

            // mock - 存在子分类
            when(questionCategoryMapper.selectCount(any())).thenReturn(1L);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.deleteCategory(1L))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("子分类");
        }

        /**
         * Check order traced by the stubs: existence, then a child count of 0 on the category
         * mapper, then a question count of 5 on the question mapper, which produces the message
         * containing 题目.
         */
        @Test
        @DisplayName("删除分类 - 存在关联题目应抛出异常")
        void deleteCategory_HasQuestions_ThrowsException() {
            // mock - 分类存在
            when(questionCategoryMapper.selectById(2L)).thenReturn(mockCategory);

            // mock - 无子分类
            when(questionCategoryMapper.selectCount(any())).thenReturn(0L);

            // mock - 存在关联题目
            when(questionMapper.selectCount(any())).thenReturn(5L);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.deleteCategory(2L))
                    .isInstanceOf(BusinessException.class)
                    .hasMessageContaining("题目");
        }
    }

    // ==================== 获取详情测试 ====================

    @Nested
    @DisplayName("获取分类详情测试")
    class GetCategoryDetailTest {

        /**
         * Three lookups build the view: the category itself, its parent through parentId 1 for
         * parentName, and department 1 for departmentName.
         */
        @Test
        @DisplayName("获取详情 - 应该返回完整信息")
        void getCategoryDetail_Success() {
            // mock - 分类存在
            when(questionCategoryMapper.selectById(2L)).thenReturn(mockCategory);

            // mock - 父分类存在
            when(questionCategoryMapper.selectById(1L)).thenReturn(mockParentCategory);

            // mock - 部门存在
            when(departmentMapper.selectById(1L)).thenReturn(mockDepartment);

            // when - 执行测试
            QuestionCategoryVO result = questionCategoryService.getCategoryDetail(2L);

            // then - 验证结果
            assertThat(result).isNotNull();
            assertThat(result.getId()).isEqualTo(2L);
            assertThat(result.getName()).isEqualTo("子分类");
            assertThat(result.getParentId()).isEqualTo(1L);
            // 父分类 can only come from the parent record, so this shows the second lookup was made.
            assertThat(result.getParentName()).isEqualTo("父分类");
            assertThat(result.getDepartmentName()).isEqualTo("测试部门");
        }

        @Test
        @DisplayName("获取详情 - 分类不存在应抛出异常")
        void getCategoryDetail_NotFound_ThrowsException() {
            // mock - 分类不存在
            when(questionCategoryMapper.selectById(999L)).thenReturn(null);

            // when & then - 执行并验证异常
            assertThatThrownBy(() -> questionCategoryService.getCategoryDetail(999L))
                    .isInstanceOf(BusinessException.class);
        }
    }

    // ==================== 获取分类树测试 ====================

    @Nested
    @DisplayName("获取分类树测试")
    class GetCategoryTreeTest {

        /**
         * The mapper returns a flat list with the parent first; the service has to attach the
         * child (parentId 1) to the node with id 1, giving one root with one child, with null
         * passed as the department argument.
         */
        @Test
        @DisplayName("获取分类树 - 应该返回正确的树形结构")
        void getCategoryTree_Success() {
            // given - 准备分类列表
            List<QuestionCategory> categories = new ArrayList<>();
            categories.add(mockParentCategory);
            categories.add(mockCategory);

            // mock - 查询所有分类（返回列表）
            when(questionCategoryMapper.selectList(any())).thenReturn(categories);

            // mock - 题目统计查询（返回空列表）
            when(questionMapper.selectList(any())).thenReturn(new ArrayList<>());

            // mock - 父分类名称填充
            when(questionCategoryMapper.selectById(anyLong())).thenReturn(mockParentCategory);

            // mock - 部门名称填充
            when(departmentMapper.selectById(anyLong())).thenReturn(mockDepartment);

            // when - 执行测试
            List<QuestionCategoryVO> result = questionCategoryService.getCategoryTree(null);

            // then - 验证树形结构
            assertThat(result).isNotNull();
            assertThat(result).hasSize(1); // 一个根节点
            // Only the parent appears at top level; the child, whose parentId matches the parent's
            // id, is nested instead.
            assertThat(result.get(0).getName()).isEqualTo("父分类");
            assertThat(result.get(0).getChildren()).hasSize(1); // 一个子节点
            assertThat(result.get(0).getChildren().get(0).getName()).isEqualTo("子分类");
        }

        /**
         * An empty category list must give an empty tree, not null, even with a department given.
         */
        @Test
        @DisplayName("获取分类树 - 按部门筛选")
        void getCategoryTree_FilterByDepartment() {
            // given - 准备空列表
            when(questionCategoryMapper.selectList(any())).thenReturn(new ArrayList<>());

            // mock - 题目统计查询
            when(questionMapper.selectList(any())).thenReturn(new ArrayList<>());

            // when - 执行测试
            List<QuestionCategoryVO> result = questionCategoryService.getCategoryTree(1L);

            // then - 验证结果
            assertThat(result).isEmpty();
            // Only a non-null wrapper is required, so the department condition itself is not
            // inspected; the lambda's parameter type is written out so argThat matches the generic
            // Wrapper.
            verify(questionCategoryMapper).selectList(argThat((Wrapper<QuestionCategory> w) -> w != null));
        }
    }
}
