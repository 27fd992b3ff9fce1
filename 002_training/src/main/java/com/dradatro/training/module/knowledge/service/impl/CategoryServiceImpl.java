/*
 * Serves knowledge categories. Reads are filtered by the caller's role: admins may see every
 * department, while other users see their own department plus department 0, which the code treats
 * as company-wide shared. Each row becomes a CategoryVO enriched with its parent name, department
 * name and optional knowledge count, and getCategoryTree then nests those VOs by parentId. Create,
 * update and delete all go through checkDepartmentPermission, then validate the parent, reject
 * name clashes among siblings and, for delete, refuse while children or knowledge rows still
 * reference the category.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识分类服务实现
 */
@Service
@RequiredArgsConstructor
public class CategoryServiceImpl extends ServiceImpl<CategoryMapper, Category> implements CategoryService {

    /**
     * Used to verify that a target department exists and to look up department names for each VO.
     */
    private final DepartmentMapper departmentMapper;
    /**
     * Used to count knowledge per category and to block deletion of categories that still hold
     * knowledge.
     */
    private final KnowledgeMapper knowledgeMapper;

    @Override
    public List<CategoryVO> getCategoryTree(Long departmentId) {
        // 构建查询条件
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();
        
        // 管理员可以查看所有，普通用户只能查看本部门和全公司共享
        if (SecurityUtils.isAdmin()) {
            // For admins a null departmentId adds no filter, so every category is returned.
            if (departmentId != null) {
                queryWrapper.eq(Category::getDepartmentId, departmentId);
            }
        } else {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            // The OR is wrapped in and(...) so it stays parenthesised when the wrapper adds other
            // conditions. The departmentId argument is not applied to the category filter here.
            queryWrapper.and(w -> w
                    .eq(Category::getDepartmentId, 0L)  // 全公司共享
                    .or()
                    .eq(Category::getDepartmentId, currentDeptId)  // 本部门
            );
        }
        
        // Ordering by sortOrder and then id makes ties deterministic. buildTree filters this list
        // in order, so every children list keeps the same ordering.
        queryWrapper.orderByAsc(Category::getSortOrder, BaseEntity::getId);
        List<Category> categories = this.list(queryWrapper);

        // 获取每个分类下的知识数量
        Map<Long, Integer> knowledgeCountMap = getKnowledgeCountMap(departmentId);

        // 转换为VO
        List<CategoryVO> voList = categories.stream()
                .map(c -> convertToVO(c, knowledgeCountMap))
                .collect(Collectors.toList());

        // 构建树形结构
        return buildTree(voList);
    }

    /**
     * Applies the same visibility rules and counts as getCategoryTree, but returns a flat list
     * with no nesting.
     */
    @Override
    public List<CategoryVO> listCategories(Long departmentId) {
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();

        // The admin-only departmentId filter mirrors getCategoryTree. Non-admins get their own
        // department plus shared department 0.
        if (SecurityUtils.isAdmin()) {
            if (departmentId != null) {
                queryWrapper.eq(Category::getDepartmentId, departmentId);
            }
        } else {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            queryWrapper.and(w -> w
                    .eq(Category::getDepartmentId, 0L)
                    .or()
                    .eq(Category::getDepartmentId, currentDeptId));
        }

        queryWrapper.orderByAsc(Category::getSortOrder, BaseEntity::getId);
        List<Category> categories = this.list(queryWrapper);
        Map<Long, Integer> knowledgeCountMap = getKnowledgeCountMap(departmentId);
        List<CategoryVO> voList = new ArrayList<>();
        for (Category category : categories) {
            voList.add(convertToVO(category, knowledgeCountMap));
        }
        return voList;
    }

    /**
     * Returns candidates for choosing a category, with knowledgeCount left unset. A non-admin sees
     * only their own department, so shared department 0 is excluded; this matches createCategory
     * refusing non-admins a shared parent.
     */
    @Override
    public List<CategoryVO> listSelectableCategories() {
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();
        if (!SecurityUtils.isAdmin()) {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            queryWrapper.eq(Category::getDepartmentId, currentDeptId);
        }
        queryWrapper.orderByAsc(Category::getSortOrder, BaseEntity::getId);
        List<Category> categories = this.list(queryWrapper);
        List<CategoryVO> voList = new ArrayList<>();
        for (Category category : categories) {
            // A null map skips the count lookup in convertToVO.
            voList.add(convertToVO(category, null));
        }
        return voList;
    }

    @Override
    public CategoryVO getCategoryDetail(Long id) {
        Category category = this.getById(id);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        // 普通用户只能查看本部门和全公司共享
        if (!SecurityUtils.isAdmin()) {
            Long categoryDeptId = category.getDepartmentId();
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            // Example with a current department of 5: a category in department 0 or 5 passes, one
            // in department 7 is forbidden, and one with a null department is always forbidden.
            if (categoryDeptId == null || (categoryDeptId != 0L && !categoryDeptId.equals(currentDeptId))) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权查看其他部门的分类");
            }
        }
        return convertToVO(category, null);
    }

    /**
     * The department is normalised by checkDepartmentPermission. An admin passing null or 0
     * creates a shared category, while a non-admin always gets their own department, even if the
     * DTO asked for 0.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createCategory(CategoryDTO dto) {
        // 检查部门权限
        Long departmentId = checkDepartmentPermission(dto.getDepartmentId());
        
        // 验证所属部门是否存在（如果不是全公司共享）
        if (departmentId != 0L) {
            // Department 0 has no row to check, so existence is verified only for real
            // departments.
            Department department = departmentMapper.selectById(departmentId);
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
        }
        
        // 验证父分类是否存在
        if (dto.getParentId() != null && dto.getParentId() > 0) {
            // A parentId of null or 0 means root, so lookup happens only for positive ids.
            Category parent = this.getById(dto.getParentId());
            if (parent == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND, "父分类不存在");
            }

            // Non-admins may not add children under a shared category. This check runs before the
            // department match below, so they get FORBIDDEN rather than BAD_REQUEST.
            if (!SecurityUtils.isAdmin() && parent.getDepartmentId() != null && parent.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权在全公司分类下新增子分类");
            }
            // A new shared category (department 0) may sit under a parent from any department;
            // otherwise the parent must belong to the same department.
            if (departmentId != 0L && !parent.getDepartmentId().equals(departmentId)) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "父分类不属于该部门");
            }

        }

        // 检查同级分类名称是否重复（同一部门下）
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();
        // Names must be unique per department and parent. Example: "Safety" under parent 3 in
        // department 5 conflicts only with another "Safety" whose department is 5 and parent is 3.
        queryWrapper.eq(Category::getDepartmentId, departmentId)
                    .eq(Category::getParentId, dto.getParentId() != null ? dto.getParentId() : 0L)
                    .eq(Category::getName, dto.getName());
        if (this.count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类");
        }

        // 创建分类
        Category category = new Category();
        category.setName(dto.getName());
        // A missing parent is stored as 0, which is the root marker that buildTree looks for.
        category.setParentId(dto.getParentId() != null ? dto.getParentId() : 0L);
        category.setDepartmentId(departmentId);
        category.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);

        this.save(category);
        // The id is read after save, which populates it on the entity.
        return category.getId();
    }

    /**
     * The category's department is never changed here; only name, parent and sortOrder come from
     * the DTO.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateCategory(CategoryDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "分类ID不能为空");
        }

        // 检查分类是否存在
        Category category = this.getById(dto.getId());
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        if (!SecurityUtils.isAdmin() && category.getDepartmentId() != null && category.getDepartmentId() == 0L) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权编辑全公司分类");
        }
        
        // 检查部门权限
        checkDepartmentPermission(category.getDepartmentId());

        // A null parent in the DTO moves the category to root.
        Long parentId = dto.getParentId() != null ? dto.getParentId() : 0L;
        if (parentId > 0) {
            if (parentId.equals(dto.getId())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "不能将自己设为父分类");
            }
            Category parent = this.getById(parentId);
            if (parent == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND, "父分类不存在");
            }
            Long categoryDeptId = category.getDepartmentId();
            // A category in department 0 or with a null department may take a parent from any
            // department. Otherwise the parent must be in the same department.
            if (categoryDeptId != null && categoryDeptId != 0L && !categoryDeptId.equals(parent.getDepartmentId())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "父分类不属于该部门");
            }
            // 不能将自己的下级分类设为父分类
            for (Category ancestor = parent; ancestor != null && ancestor.getParentId() != null && ancestor.getParentId() > 0;
                 ancestor = getById(ancestor.getParentId())) {
                // Walks upward from the chosen parent and rejects the move if any ancestor's
                // parent is this category. Example: with A(1) ← B(2) ← C(3), setting A's parent to
                // 3 reaches B, whose parentId 1 equals A's id, so the move fails. The walk stops
                // at a root or a missing row.
                if (ancestor.getParentId().equals(dto.getId())) {
                    throw new BusinessException(ResultCode.BAD_REQUEST, "不能将下级分类设为父分类");
                }
            }
        }

        // 检查同级分类名称是否重复
        LambdaQueryWrapper<Category> queryWrapper = new LambdaQueryWrapper<>();
        // Excluding the category's own id lets an update keep its current name.
        queryWrapper.eq(Category::getDepartmentId, category.getDepartmentId())
                    .eq(Category::getParentId, parentId)
                    .eq(Category::getName, dto.getName())
                    .ne(BaseEntity::getId, dto.getId());
        if (this.count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类");
        }

        // 更新分类
        category.setName(dto.getName());
        category.setParentId(parentId);
        // sortOrder is overwritten only when supplied, while name and parent are always replaced.
        if (dto.getSortOrder() != null) {
            category.setSortOrder(dto.getSortOrder());
        }

        this.updateById(category);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCategory(Long id) {
        // 检查分类是否存在
        Category category = this.getById(id);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        if (!SecurityUtils.isAdmin() && category.getDepartmentId() != null && category.getDepartmentId() == 0L) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权删除全公司分类");
        }
        
        // 检查部门权限
        checkDepartmentPermission(category.getDepartmentId());

        // 检查是否有子分类
        LambdaQueryWrapper<Category> childQuery = new LambdaQueryWrapper<>();
        // Children are counted across all departments, not only the category's own department.
        childQuery.eq(Category::getParentId, id);
        if (this.count(childQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在子分类，无法删除");
        }

        // 检查是否有知识关联
        LambdaQueryWrapper<Knowledge> knowledgeQuery = new LambdaQueryWrapper<>();
        knowledgeQuery.eq(Knowledge::getCategoryId, id);
        // Any knowledge row pointing at the category blocks deletion, whatever its department.
        if (knowledgeMapper.selectCount(knowledgeQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在知识，无法删除");
        }

        this.removeById(id);
    }

    /**
     * 转换为VO
     */
    private CategoryVO convertToVO(Category category, Map<Long, Integer> knowledgeCountMap) {
        // Each call makes up to two extra single-row lookups, one for the parent and one for the
        // department. Building a list of n categories can therefore cost up to 2n queries.
        CategoryVO vo = new CategoryVO();
        vo.setId(category.getId());
        vo.setName(category.getName());
        vo.setParentId(category.getParentId());
        vo.setDepartmentId(category.getDepartmentId());
        vo.setSortOrder(category.getSortOrder());
        vo.setCreateTime(category.getCreateTime());

        // 设置父分类名称
        if (category.getParentId() != null && category.getParentId() > 0) {
            Category parent = this.getById(category.getParentId());
            if (parent != null) {
                vo.setParentName(parent.getName());
            }
        }

        // 设置部门名称
        if (category.getDepartmentId() != null) {
            // departmentName is set only when a department row is found.
            Department department = departmentMapper.selectById(category.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }

        // 设置知识数量
        if (knowledgeCountMap != null) {
            // Categories with no knowledge get 0. With a null map, knowledgeCount is left unset.
            vo.setKnowledgeCount(knowledgeCountMap.getOrDefault(category.getId(), 0));
        }

        return vo;
    }

    /**
     * 构建树形结构
     */
    private List<CategoryVO> buildTree(List<CategoryVO> allCategories) {
        // 找出所有根节点
        List<CategoryVO> roots = allCategories.stream()
                .filter(c -> c.getParentId() == null || c.getParentId() == 0L)
                .collect(Collectors.toList());

        // 递归构建子节点
        for (CategoryVO root : roots) {
            // Only rows with parentId null or 0 become roots. A row whose parent is absent from
            // the fetched list is neither a root nor anyone's child, so it is left out of the
            // tree.
            setChildren(root, allCategories);
        }

        return roots;
    }

    /**
     * 递归设置子节点
     */
    private void setChildren(CategoryVO parent, List<CategoryVO> allCategories) {
        // The whole list is rescanned for every node, so building the tree costs O(n²)
        // comparisons.
        List<CategoryVO> children = allCategories.stream()
                .filter(c -> parent.getId().equals(c.getParentId()))
                .collect(Collectors.toList());

        if (!children.isEmpty()) {
            parent.setChildren(children);
            for (CategoryVO child : children) {
                setChildren(child, allCategories);
            }
        } else {
            // Leaves get an empty list rather than null, so callers can iterate children without a
            // null check.
            parent.setChildren(new ArrayList<>());
        }
    }

    /**
     * 获取各分类下的知识数量
     */
    private Map<Long, Integer> getKnowledgeCountMap(Long departmentId) {
        // Loads every knowledge row, restricted to a department only when one is given, and counts
        // in memory.
        LambdaQueryWrapper<Knowledge> queryWrapper = new LambdaQueryWrapper<>();
        if (departmentId != null) {
            queryWrapper.eq(Knowledge::getDepartmentId, departmentId);
        }
        List<Knowledge> knowledgeList = knowledgeMapper.selectList(queryWrapper);

        // Null categoryIds are dropped because Collectors.groupingBy throws on a null key.
        // counting() yields Long, which is narrowed to Integer for the VO.
        return knowledgeList.stream()
                .filter(k -> k.getCategoryId() != null)
                .collect(Collectors.groupingBy(Knowledge::getCategoryId, 
                        Collectors.collectingAndThen(Collectors.counting(), Long::intValue)));
    }
    
    /**
     * 检查部门权限
     * 
     * @param targetDepartmentId 目标部门ID
     * @return 最终使用的部门ID
     */
    private Long checkDepartmentPermission(Long targetDepartmentId) {
        if (SecurityUtils.isAdmin()) {
            // For admins, null and 0 both become 0, the shared department; any other id passes
            // through unchecked.
            return targetDepartmentId != null && targetDepartmentId != 0L ? targetDepartmentId : 0L;
        }
        
        Long currentDepartmentId = SecurityUtils.getCurrentDepartmentId();
        // A non-admin with no department cannot be placed anywhere, so the operation is refused.
        if (currentDepartmentId == null) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无法获取当前用户部门信息");
        }
        
        // 普通用户只能操作本部门或全公司共享
        if (targetDepartmentId != null && targetDepartmentId != 0L && !targetDepartmentId.equals(currentDepartmentId)) {
            // Only a non-zero target from another department is refused; null and 0 pass.
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的分类");
        }
        
        // Returns the caller's own department even when the target was 0 or null, so non-admins
        // never produce shared categories.
        return currentDepartmentId;
    }
}
