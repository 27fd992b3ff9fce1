/*
 * Manages knowledge categories: it reads them as a flat list, a nested tree or a pick list, and it
 * creates, updates and deletes them under department rules. Each read builds one query whose
 * filter depends on whether the current user is an admin. The rows then pass through convertToVO,
 * which adds parent and department names and, when given a count map, the number of knowledge
 * items per category. Writes run in transactions and call checkDepartmentPermission to resolve
 * which department the caller may touch. Department 0 marks a company-wide category, which only
 * admins may edit, delete or create children beneath.
 */
package com.dradatro.training.module.knowledge.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.knowledge.dto.CategoryDTO;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.mapper.CategoryMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.service.CategoryService;
import com.dradatro.training.module.knowledge.vo.CategoryVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import lombok.RequiredArgsConstructor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 分类服务实现
 */
@Service
@RequiredArgsConstructor
public class CategoryServiceImpl extends ServiceImpl<CategoryMapper, Category> implements CategoryService {

    /**
     * Checks that a target department exists and supplies department names for view objects.
     */
    private final DepartmentMapper departmentMapper;
    /**
     * Reads knowledge rows, both for per-category counts and to block deleting a category that is
     * still in use.
     */
    private final KnowledgeMapper knowledgeMapper;

    /**
     * Returns the visible categories as a forest. Rows sorted by sort order then id are converted
     * with knowledge counts and then nested by parentId, so siblings keep that order. The counts
     * use only the departmentId argument, not the user's role.
     */
    @Override
    public List<CategoryVO> getCategoryTree(Long departmentId) {
        // 查询所有分类
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();

        // 权限过滤
        if (SecurityUtils.isAdmin()) {
            // An admin who passes no departmentId gets every category from all departments.
            if (departmentId != null) {
                queryWrapper.eq(Category::getDepartmentId, departmentId);
            }
        } else {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            // Non-admins always see company-wide (department 0) categories plus their own
            // department's, and the departmentId argument plays no part here. Wrapping the or in
            // and() keeps the two alternatives as one parenthesised condition.
            queryWrapper.and(w -> w.eq(Category::getDepartmentId, 0L).or().eq(Category::getDepartmentId, currentDeptId));
        }

        queryWrapper.orderByAsc(Category::getSortOrder, BaseEntity::getId);
        List<Category> categories = list(queryWrapper);

        // 统计知识数量
        Map<Long, Integer> knowledgeCountMap = getKnowledgeCountMap(departmentId);

        // 转换为VO
        List<CategoryVO> voList = categories.stream()
                .map(c -> convertToVO(c, knowledgeCountMap))
                .collect(Collectors.toList());

        // 构建树形结构
        return buildTree(voList);
    }

    /**
     * Uses the same visibility rules and ordering as getCategoryTree, but returns the converted
     * rows flat, without nesting.
     */
    @Override
    public List<CategoryVO> listCategories(Long departmentId) {
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();

        // 权限过滤
        if (SecurityUtils.isAdmin()) {
            if (departmentId != null) {
                queryWrapper.eq(Category::getDepartmentId, departmentId);
            }
        } else {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            queryWrapper.and(w -> w.eq(Category::getDepartmentId, 0L).or().eq(Category::getDepartmentId, currentDeptId));
        }

        queryWrapper.orderByAsc(Category::getSortOrder, BaseEntity::getId);
        List<Category> categories = list(queryWrapper);

        // When departmentId is null, every knowledge row is counted, and categories with no
        // knowledge get 0.
        Map<Long, Integer> knowledgeCountMap = getKnowledgeCountMap(departmentId);

        List<CategoryVO> voList = new ArrayList<>();
        for (Category category : categories) {
            voList.add(convertToVO(category, knowledgeCountMap));
        }

        return voList;
    }

    /**
     * Admins get every category and others only their own department's, so non-admins never see
     * company-wide ones here. No count map is passed, so knowledgeCount stays unset.
     */
    @Override
    public List<CategoryVO> listSelectableCategories() {
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();

        if (!SecurityUtils.isAdmin()) {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            // 员工/部门经理只能看到本部门分类，不包括全公司分类(departmentId=0)
            queryWrapper.eq(Category::getDepartmentId, currentDeptId);
        }

        queryWrapper.orderByAsc(Category::getSortOrder, BaseEntity::getId);
        List<Category> categories = list(queryWrapper);

        List<CategoryVO> voList = new ArrayList<>();
        for (Category category : categories) {
            voList.add(convertToVO(category, null)); // 不需要统计知识数量
        }
        return voList;
    }


    /**
     * Loads one category by id and throws CATEGORY_NOT_FOUND when it is absent. knowledgeCount is
     * left unset.
     */
    @Override
    public CategoryVO getCategoryDetail(Long id) {
        Category category = getById(id);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        return convertToVO(category, null);
    }

    /**
     * Resolves the department, validates that department and the parent, rejects a duplicate name
     * among siblings, then returns the id that save fills in.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createCategory(CategoryDTO dto) {
        // 权限校验
        Long departmentId = checkDepartmentPermission(dto.getDepartmentId());

        // 检查部门是否存在
        if (departmentId != 0L) {
            // departmentId is the resolved value: a non-admin in department 7 who sends 0 or null
            // gets 7, while an admin who sends null gets 0. Only nonzero ids are checked against
            // the department table.
            Department department = departmentMapper.selectById(departmentId);
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
        }

        // 父分类校验
        if (dto.getParentId() != null && dto.getParentId() > 0) {
            // A parentId of null or 0 means a root category, so only positive ids are validated.
            Category parent = getById(dto.getParentId());
            if (parent == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND, "父分类不存在");
            }
            // 全公司分类下不能新增子分类（非管理员）
            if (!SecurityUtils.isAdmin() && parent.getDepartmentId() != null && parent.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权在全公司分类下新增子分类");
            }
            // 父分类必须属于同一部门
            if (departmentId != 0L && !parent.getDepartmentId().equals(departmentId)) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "父分类不属于该部门");
            }
        }

        // 检查同级下是否存在同名分类
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();
        // Names are unique per department and parent. A null parentId is compared as 0 to match
        // how it is stored below.
        queryWrapper.eq(Category::getDepartmentId, departmentId)
                .eq(Category::getParentId, dto.getParentId() != null ? dto.getParentId() : 0L)
                .eq(Category::getName, dto.getName());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类");
        }

        // 创建分类
        Category category = new Category();
        category.setName(dto.getName());
        // Null parentId and sortOrder are stored as 0, so root categories carry parentId 0.
        category.setParentId(dto.getParentId() != null ? dto.getParentId() : 0L);
        category.setDepartmentId(departmentId);
        category.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);

        save(category);
        return category.getId();
    }

    /**
     * Updates the name, the parent and optionally the sort order, and never changes the
     * department. Checks run in this order: existence, the company-wide guard, department
     * permission, parent validity and cycles, then sibling name uniqueness.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateCategory(CategoryDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "分类ID不能为空");
        }

        Category category = getById(dto.getId());
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        // 全公司分类(departmentId=0)不能被修改（除非是管理员）
        if (!SecurityUtils.isAdmin() && category.getDepartmentId() != null && category.getDepartmentId() == 0L) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权编辑全公司分类");
        }

        // 权限校验
        checkDepartmentPermission(category.getDepartmentId());

        // 父分类变更校验
        Long parentId = dto.getParentId() != null ? dto.getParentId() : 0L;
        // A null parentId becomes 0, which skips the parent checks and moves the category to the
        // root level.
        if (parentId > 0) {
            // 不能将自己设为父分类
            if (parentId.equals(dto.getId())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "不能将自己设为父分类");
            }
            // 父分类必须存在
            Category parent = getById(parentId);
            if (parent == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND, "父分类不存在");
            }
            // 全公司分类下不能挂载子分类（非管理员）
            if (!SecurityUtils.isAdmin() && parent.getDepartmentId() != null && parent.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权在全公司分类下新增子分类");
            }
            // 父分类必须属于同一部门
            Long categoryDeptId = category.getDepartmentId();
            // Only a category with a nonzero department needs a parent from the same department.
            if (categoryDeptId != null && categoryDeptId != 0L && !categoryDeptId.equals(parent.getDepartmentId())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "父分类不属于该部门");
            }
            // 不能将自己的下级分类设为父分类
            for (Category ancestor = parent; ancestor != null && ancestor.getParentId() != null && ancestor.getParentId() > 0;
                 ancestor = getById(ancestor.getParentId())) {
                // Walks up from the proposed parent, one getById per level, until it reaches a
                // root or a missing row. If any ancestor's parentId is this category's id, the
                // parent lies in its own subtree. Example: with 12 under 8 under 5, moving 5 under
                // 12 reads 12 (parent 8), then 8 (parent 5), and throws.
                if (ancestor.getParentId().equals(dto.getId())) {
                    throw new BusinessException(ResultCode.BAD_REQUEST, "不能将下级分类设为父分类");
                }
            }
        }

        // 检查同级下是否存在同名分类（排除自己）
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();
        // The ne on id stops the category from matching its own current name.
        queryWrapper.eq(Category::getDepartmentId, category.getDepartmentId())
                .eq(Category::getParentId, parentId)
                .eq(Category::getName, dto.getName())
                .ne(BaseEntity::getId, dto.getId());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类");
        }

        // 更新分类
        category.setName(dto.getName());
        category.setParentId(parentId);
        // Sort order is kept when not supplied, whereas a missing parentId resets to 0.
        if (dto.getSortOrder() != null) {
            category.setSortOrder(dto.getSortOrder());
        }

        updateById(category);
    }

    /**
     * Deletes only when nothing depends on the category: no child categories and no knowledge
     * items, so no rows are left pointing at a removed id.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCategory(Long id) {
        Category category = getById(id);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        // 全公司分类(departmentId=0)不能被删除（除非是管理员）
        if (!SecurityUtils.isAdmin() && category.getDepartmentId() != null && category.getDepartmentId() == 0L) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权删除全公司分类");
        }

        // 权限校验
        checkDepartmentPermission(category.getDepartmentId());

        // 检查是否有子分类
        LambdaQueryWrapper<Category> childQuery = new LambdaQueryWrapper<>();
        // Any child blocks deletion, whatever department the child belongs to.
        childQuery.eq(Category::getParentId, id);
        if (count(childQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在子分类，无法删除");
        }

        // 检查是否有关联知识
        LambdaQueryWrapper<Knowledge> knowledgeQuery = new LambdaQueryWrapper<>();
        knowledgeQuery.eq(Knowledge::getCategoryId, id);
        if (knowledgeMapper.selectCount(knowledgeQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在知识，无法删除");
        }

        removeById(id);
    }

    // ========== 私有方法 ==========

    /**
     * 转换为VO
     */
    private CategoryVO convertToVO(Category category, Map<Long, Integer> knowledgeCountMap) {
        // Copies the row's fields and adds display names with one parent lookup and one department
        // lookup per category, so converting a list costs up to two queries per row. A null map
        // leaves knowledgeCount unset instead of setting it to 0.
        CategoryVO vo = new CategoryVO();
        vo.setId(category.getId());
        vo.setName(category.getName());
        vo.setParentId(category.getParentId());
        vo.setDepartmentId(category.getDepartmentId());
        vo.setSortOrder(category.getSortOrder());
        vo.setCreateTime(category.getCreateTime());

        // 获取父分类名称
        if (category.getParentId() != null && category.getParentId() > 0) {
            Category parent = getById(category.getParentId());
            if (parent != null) {
                vo.setParentName(parent.getName());
            }
        }

        // 获取所属部门名称
        if (category.getDepartmentId() != null) {
            // Department 0 is looked up too, and its name is set only if a department row with
            // that id exists.
            Department department = departmentMapper.selectById(category.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }

        // 设置知识数量
        if (knowledgeCountMap != null) {
            // Categories missing from the map have no knowledge and show 0.
            vo.setKnowledgeCount(knowledgeCountMap.getOrDefault(category.getId(), 0));
        }

        return vo;
    }

    /**
     * 构建树形结构
     */
    private List<CategoryVO> buildTree(List<CategoryVO> allCategories) {
        // Roots are rows whose parentId is null or 0. A row whose parent is not in the list is
        // never reached and is left out of the tree.
        List<CategoryVO> roots = allCategories.stream()
                .filter(c -> c.getParentId() == null || c.getParentId() == 0)
                .collect(Collectors.toList());

        for (CategoryVO root : roots) {
            setChildren(root, allCategories);
        }

        return roots;
    }

    /**
     * 递归设置子节点
     */
    private void setChildren(CategoryVO parent, List<CategoryVO> allCategories) {
        // Scans the whole list for each node, so the cost grows with the square of the node count,
        // and recursion depth equals tree depth.
        List<CategoryVO> children = allCategories.stream()
                .filter(c -> parent.getId().equals(c.getParentId()))
                .collect(Collectors.toList());

        if (!children.isEmpty()) {
            parent.setChildren(children);
            for (CategoryVO child : children) {
                setChildren(child, allCategories);
            }
        } else {
            // Leaves get an empty list instead of null, so every node has a non-null children
            // list.
            parent.setChildren(new ArrayList<>());
        }
    }

    /**
     * 获取知识数量统计
     */
    private Map<Long, Integer> getKnowledgeCountMap(Long departmentId) {
        // Loads every matching knowledge row and counts in memory, dropping rows without a
        // category before grouping. Example: items in categories 3, 3 and 9 give {3=2, 9=1}.
        // counting() yields Long, which is narrowed to int.
        LambdaQueryWrapper<Knowledge> queryWrapper = new LambdaQueryWrapper<>();
        if (departmentId != null) {
            queryWrapper.eq(Knowledge::getDepartmentId, departmentId);
        }

        List<Knowledge> knowledgeList = knowledgeMapper.selectList(queryWrapper);

        return knowledgeList.stream()
                .filter(k -> k.getCategoryId() != null)
                .collect(Collectors.groupingBy(Knowledge::getCategoryId, Collectors.collectingAndThen(Collectors.counting(), Long::intValue)));
    }

    /**
     * 检查部门权限
     */
    private Long checkDepartmentPermission(Long targetDepartmentId) {
        // 管理员可以操作任意部门
        if (SecurityUtils.isAdmin()) {
            // 管理员创建全公司级别分类（departmentId=0）时，不强制要求部门
            if (targetDepartmentId == null || targetDepartmentId == 0L) {
                // For an admin, a null target and a 0 target both mean company-wide.
                return 0L;
            }
            return targetDepartmentId;
        }

        // 非管理员只能操作本部门
        Long currentDepartmentId = SecurityUtils.getCurrentDepartmentId();
        // A non-admin whose department cannot be found may not act at all.
        if (currentDepartmentId == null) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无法获取当前用户部门信息");
        }

        // A null or 0 target is allowed and replaced by the user's own department, and only an
        // explicit other department is refused. Example: a user in department 7 with target 0 gets
        // 7, and with target 9 gets FORBIDDEN.
        if (targetDepartmentId != null && targetDepartmentId != 0L && !targetDepartmentId.equals(currentDepartmentId)) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的分类");
        }

        return currentDepartmentId;
    }
}
