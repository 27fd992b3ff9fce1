/*
 * Manages question categories per department, where department id 0 marks company-wide categories,
 * and applies admin versus non-admin rules taken from SecurityUtils on every call. Reads filter
 * and sort the rows, turn each into a view object with parent and department names and an optional
 * question count, and getCategoryTree then links these into a parent/child tree in memory. Create
 * and update resolve the department, validate the parent and check sibling-name uniqueness before
 * saving. Delete refuses while child categories or questions still point at the category.
 */
package com.dradatro.training.module.exam.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.exam.dto.QuestionCategoryDTO;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.entity.QuestionCategory;
import com.dradatro.training.module.exam.mapper.QuestionCategoryMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.QuestionCategoryService;
import com.dradatro.training.module.exam.vo.QuestionCategoryVO;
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
 * 题目分类Service实现类
 * 实现数据隔离和分类管理的业务逻辑
 */
@Service
@RequiredArgsConstructor
public class QuestionCategoryServiceImpl extends ServiceImpl<QuestionCategoryMapper, QuestionCategory> implements QuestionCategoryService {

    /**
     * Used to check that a target department exists on create and to fill department names in
     * convertToVO.
     */
    private final DepartmentMapper departmentMapper;
    /**
     * Used both for per-category question counts and for the question reference check before
     * delete.
     */
    private final QuestionMapper questionMapper;

    @Override
    public List<QuestionCategoryVO> getCategoryTree(Long departmentId) {
        // 构建查询条件
        LambdaQueryWrapper<QuestionCategory> queryWrapper = new LambdaQueryWrapper<>();
        
        // Admins see every category unless they pass a department, while non-admins always get the
        // fixed filter below and their departmentId argument does not narrow the categories.
        if (SecurityUtils.isAdmin()) {
            // 管理员：查看所有分类或指定部门的分类
            if (departmentId != null) {
                queryWrapper.eq(QuestionCategory::getDepartmentId, departmentId);
            }
        } else {
            // 非管理员：只能查看本部门及全公司的分类
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            // The nested and(...) keeps the two department matches in one bracketed OR, giving
            // company-wide rows (0) plus the user's own department.
            queryWrapper.and(w -> w.eq(QuestionCategory::getDepartmentId, 0L).or().eq(QuestionCategory::getDepartmentId, currentDeptId));
        }
        
        // Sort by sortOrder, then id, to break ties. buildTree only filters this list, so siblings
        // keep this order in the tree.
        queryWrapper.orderByAsc(QuestionCategory::getSortOrder, QuestionCategory::getId);
        
        // The count map below uses departmentId exactly as passed, so a null argument counts
        // questions of every department.
        List<QuestionCategory> categories = this.list(queryWrapper);
        
        // 获取每个分类下的题目数量
        Map<Long, Integer> questionCountMap = getQuestionCountMap(departmentId);
        
        // 转换为VO
        List<QuestionCategoryVO> voList = categories.stream()
                .map(c -> convertToVO(c, questionCountMap))
                .collect(Collectors.toList());
        
        // 构建树形结构
        return buildTree(voList);
    }

    /**
     * Applies the same visibility filter and counts as getCategoryTree but returns a flat list,
     * with children left unset.
     */
    @Override
    public List<QuestionCategoryVO> listCategories(Long departmentId) {
        LambdaQueryWrapper<QuestionCategory> queryWrapper = new LambdaQueryWrapper<>();
        
        if (SecurityUtils.isAdmin()) {
            if (departmentId != null) {
                queryWrapper.eq(QuestionCategory::getDepartmentId, departmentId);
            }
        } else {
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            queryWrapper.and(w -> w.eq(QuestionCategory::getDepartmentId, 0L).or().eq(QuestionCategory::getDepartmentId, currentDeptId));
        }
        
        queryWrapper.orderByAsc(QuestionCategory::getSortOrder, QuestionCategory::getId);
        
        List<QuestionCategory> categories = this.list(queryWrapper);
        Map<Long, Integer> questionCountMap = getQuestionCountMap(departmentId);
        
        List<QuestionCategoryVO> voList = new ArrayList<>();
        for (QuestionCategory category : categories) {
            voList.add(convertToVO(category, questionCountMap));
        }
        return voList;
    }

    /**
     * Returns the categories a user may pick; no count map is passed, so questionCount stays unset
     * on each result.
     */
    @Override
    public List<QuestionCategoryVO> listSelectableCategories() {
        LambdaQueryWrapper<QuestionCategory> queryWrapper = new LambdaQueryWrapper<>();
        
        if (!SecurityUtils.isAdmin()) {
            // 非管理员：只能看到本部门的分类
            Long currentDeptId = SecurityUtils.getCurrentDepartmentId();
            // Unlike the other reads, non-admins get only their own department here and
            // company-wide rows are left out.
            queryWrapper.eq(QuestionCategory::getDepartmentId, currentDeptId);
        }
        
        queryWrapper.orderByAsc(QuestionCategory::getSortOrder, QuestionCategory::getId);
        
        List<QuestionCategory> categories = this.list(queryWrapper);
        List<QuestionCategoryVO> voList = new ArrayList<>();
        for (QuestionCategory category : categories) {
            voList.add(convertToVO(category, null));
        }
        return voList;
    }

    @Override
    public QuestionCategoryVO getCategoryDetail(Long id) {
        // Looks up by id only. A missing row becomes CATEGORY_NOT_FOUND, and the null map leaves
        // the count unset.
        QuestionCategory category = this.getById(id);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        return convertToVO(category, null);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createCategory(QuestionCategoryDTO dto) {
        // 确定目标部门ID
        Long departmentId = checkDepartmentPermission(dto.getDepartmentId());
        
        // 检查部门是否存在（如果不是公共分类）
        if (departmentId != 0L) {
            // Skipped for 0, because company-wide categories have no department row to check.
            Department department = departmentMapper.selectById(departmentId);
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
        }
        
        // 检查父分类是否存在
        if (dto.getParentId() != null && dto.getParentId() > 0) {
            // A parentId that is null or not positive means the new category is a root, so no
            // parent checks run.
            QuestionCategory parent = this.getById(dto.getParentId());
            if (parent == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND, "父分类不存在");
            }
            
            // 非管理员不能在公共分类（部门ID=0）下创建子分类
            if (!SecurityUtils.isAdmin() && parent.getDepartmentId() != null && parent.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权在全公司分类下新增子分类");
            }
            
            // 检查父分类是否属于同一部门
            if (departmentId != 0L && !parent.getDepartmentId().equals(departmentId)) {
                // The parent must share the resolved department; when that department is 0 this
                // comparison is skipped.
                throw new BusinessException(ResultCode.BAD_REQUEST, "父分类不属于该部门");
            }
        }
        
        // 检查同级分类名称是否重复
        LambdaQueryWrapper<QuestionCategory> queryWrapper = new LambdaQueryWrapper<>();
        // Names must be unique among siblings, meaning same department and same parent, with null
        // normalised to 0. For example, two "Safety" rows under parent 5 in department 3 clash,
        // but "Safety" under parent 6 is allowed.
        queryWrapper.eq(QuestionCategory::getDepartmentId, departmentId)
                .eq(QuestionCategory::getParentId, dto.getParentId() != null ? dto.getParentId() : 0L)
                .eq(QuestionCategory::getName, dto.getName());
        if (this.count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类");
        }
        
        // 创建分类
        QuestionCategory category = new QuestionCategory();
        category.setName(dto.getName());
        // Roots are stored as 0 rather than null, matching both the sibling query and buildTree's
        // root test.
        category.setParentId(dto.getParentId() != null ? dto.getParentId() : 0L);
        category.setDepartmentId(departmentId);
        category.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);
        
        this.save(category);
        // save writes the generated key back onto the entity, so the id is available here.
        return category.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateCategory(QuestionCategoryDTO dto) {
        // Update never changes departmentId, so every later check uses the stored department.
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "分类ID不能为空");
        }
        
        // 检查分类是否存在
        QuestionCategory category = this.getById(dto.getId());
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        
        // 检查更新权限：管理员可修改所有分类；
        // 非管理员允许修改自己部门的分类，
        // 禁止修改全公司分类（department_id = 0）。
        if (!SecurityUtils.isAdmin()) {
            if (category.getDepartmentId() != null && category.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权编辑全公司分类");
            }
            Long currentDepartmentId = SecurityUtils.getCurrentDepartmentId();
            // A non-admin with no department is refused, as is one whose department differs from
            // the category's.
            if (currentDepartmentId == null || !currentDepartmentId.equals(category.getDepartmentId())) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的题目分类");
            }
        }
        
        // 不能将自己设为父分类
        Long parentId = dto.getParentId() != null ? dto.getParentId() : 0L;
        // Rejects direct self-parenting, for example id 7 with parentId 7. Null parentId was
        // already normalised to 0, meaning root.
        if (parentId.equals(dto.getId())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "不能将自己设为父分类");
        }
        
        // 检查父分类：与新增相同的存在与部门规则，且不能是自己的下级分类
        if (parentId > 0) {
            QuestionCategory parent = this.getById(parentId);
            if (parent == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND, "父分类不存在");
            }
            if (!SecurityUtils.isAdmin() && parent.getDepartmentId() != null && parent.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权在全公司分类下新增子分类");
            }
            // Compares against the category's existing department, because the move cannot change
            // it.
            if (category.getDepartmentId() != 0L && !parent.getDepartmentId().equals(category.getDepartmentId())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "父分类不属于该部门");
            }
            // Walks up from the proposed parent with one getById per level, stopping at a root or
            // a missing row. For category 3 with child 8 and grandchild 12, making 12 the parent
            // starts at 12, whose parent is 8, then at 8, whose parent is 3, and is rejected. The
            // parent itself equalling the id was already caught above.
            for (QuestionCategory up = parent; up != null && up.getParentId() != null && up.getParentId() > 0;
                 up = this.getById(up.getParentId())) {
                if (up.getParentId().equals(dto.getId())) {
                    throw new BusinessException(ResultCode.BAD_REQUEST, "不能将下级分类设为父分类");
                }
            }
        }
        
        // 检查同级分类名称是否重复（排除自己）
        LambdaQueryWrapper<QuestionCategory> queryWrapper = new LambdaQueryWrapper<>();
        // The ne on id excludes the row being edited, so saving it under its current name and
        // parent passes.
        queryWrapper.eq(QuestionCategory::getDepartmentId, category.getDepartmentId())
                .eq(QuestionCategory::getParentId, parentId)
                .eq(QuestionCategory::getName, dto.getName())
                .ne(QuestionCategory::getId, dto.getId());
        if (this.count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该级别下已存在同名分类");
        }
        
        // 更新分类
        category.setName(dto.getName());
        category.setParentId(parentId);
        // A null sortOrder keeps the stored value, while name and parent are always overwritten
        // from the DTO.
        if (dto.getSortOrder() != null) {
            category.setSortOrder(dto.getSortOrder());
        }
        
        this.updateById(category);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteCategory(Long id) {
        // Permission rules match updateCategory: non-admins cannot delete company-wide rows or
        // other departments' rows.
        QuestionCategory category = this.getById(id);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        
        // 检查删除权限
        if (!SecurityUtils.isAdmin()) {
            if (category.getDepartmentId() != null && category.getDepartmentId() == 0L) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权删除全公司分类");
            }
            Long currentDepartmentId = SecurityUtils.getCurrentDepartmentId();
            if (currentDepartmentId == null || !currentDepartmentId.equals(category.getDepartmentId())) {
                throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的题目分类");
            }
        }
        
        // 检查是否有子分类
        LambdaQueryWrapper<QuestionCategory> childQuery = new LambdaQueryWrapper<>();
        // Any row naming this id as parent blocks the delete, whatever its department.
        childQuery.eq(QuestionCategory::getParentId, id);
        if (this.count(childQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在子分类，无法删除");
        }
        
        // 检查分类下是否有题目
        LambdaQueryWrapper<Question> questionQuery = new LambdaQueryWrapper<>();
        questionQuery.eq(Question::getCategoryId, id);
        // Categories that questions still point at cannot be removed; those questions must be
        // moved or deleted first.
        if (questionMapper.selectCount(questionQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该分类下存在题目，无法删除");
        }
        
        this.removeById(id);
    }
    
    /**
     * 实体转VO
     */
    private QuestionCategoryVO convertToVO(QuestionCategory category, Map<Long, Integer> questionCountMap) {
        // Each call may run two more lookups, one for the parent and one for the department, so
        // converting N rows can cost up to 2N extra queries.
        QuestionCategoryVO vo = new QuestionCategoryVO();
        vo.setId(category.getId());
        vo.setName(category.getName());
        vo.setParentId(category.getParentId());
        vo.setDepartmentId(category.getDepartmentId());
        vo.setSortOrder(category.getSortOrder());
        vo.setCreateTime(category.getCreateTime());
        
        // 设置父分类名称
        if (category.getParentId() != null && category.getParentId() > 0) {
            QuestionCategory parent = this.getById(category.getParentId());
            if (parent != null) {
                vo.setParentName(parent.getName());
            }
        }
        
        // 设置部门名称
        if (category.getDepartmentId() != null) {
            // departmentName is set only when a matching row is found.
            Department department = departmentMapper.selectById(category.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }
        
        // 设置题目数量
        if (questionCountMap != null) {
            // Categories with no questions get 0, and a null map leaves the count unset.
            vo.setQuestionCount(questionCountMap.getOrDefault(category.getId(), 0));
        }
        
        return vo;
    }
    
    /**
     * 构建树形结构
     */
    private List<QuestionCategoryVO> buildTree(List<QuestionCategoryVO> allCategories) {
        // 找到所有根节点（parentId为0或null）
        List<QuestionCategoryVO> roots = allCategories.stream()
                .filter(c -> c.getParentId() == null || c.getParentId() == 0L)
                .collect(Collectors.toList());
        
        // 递归构建子树
        for (QuestionCategoryVO root : roots) {
            // A category whose parent was filtered out of the list, such as a parent in another
            // department, is neither a root nor reached from one, so it does not appear in the
            // tree.
            setChildren(root, allCategories);
        }
        
        return roots;
    }
    
    /**
     * 递归设置子分类
     */
    private void setChildren(QuestionCategoryVO parent, List<QuestionCategoryVO> allCategories) {
        // Scans the whole list for each node, which is quadratic in the category count but keeps
        // the query order among siblings.
        List<QuestionCategoryVO> children = allCategories.stream()
                .filter(c -> parent.getId().equals(c.getParentId()))
                .collect(Collectors.toList());
        
        if (!children.isEmpty()) {
            parent.setChildren(children);
            for (QuestionCategoryVO child : children) {
                setChildren(child, allCategories);
            }
        } else {
            // Leaves get an empty list rather than null, so callers can iterate children without a
            // null check.
            parent.setChildren(new ArrayList<>());
        }
    }
    
    /**
     * 获取每个分类下的题目数量
     */
    private Map<Long, Integer> getQuestionCountMap(Long departmentId) {
        LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();
        if (departmentId != null) {
            queryWrapper.eq(Question::getDepartmentId, departmentId);
        }
        
        // Loads every matching question and groups them in memory. For example, category ids 4, 4
        // and 9 give {4=2, 9=1}, questions with no category are skipped, and each count is
        // narrowed to int.
        List<Question> questionList = questionMapper.selectList(queryWrapper);
        
        return questionList.stream()
                .filter(q -> q.getCategoryId() != null)
                .collect(Collectors.groupingBy(
                        Question::getCategoryId,
                        Collectors.collectingAndThen(Collectors.counting(), Long::intValue)
                ));
    }
    
    /**
     * 检查部门权限
     * 管理员可以操作所有部门，普通用户只能操作本部门
     * @param targetDepartmentId 目标部门ID
     * @return 实际使用的部门ID
     */
    private Long checkDepartmentPermission(Long targetDepartmentId) {
        // 管理员可以操作任何部门
        if (SecurityUtils.isAdmin()) {
            // 如果没指定部门，默认为公共分类
            if (targetDepartmentId == null || targetDepartmentId == 0L) {
                // Both null and 0 resolve to the company-wide id for admins.
                return 0L;
            }
            return targetDepartmentId;
        }
        
        // 非管理员只能操作本部门
        Long currentDepartmentId = SecurityUtils.getCurrentDepartmentId();
        // Without a department a non-admin cannot be placed anywhere, so creation stops here.
        if (currentDepartmentId == null) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无法获取当前用户部门信息");
        }
        
        // 如果指定了部门，需要验证是否为本部门
        if (targetDepartmentId != null && targetDepartmentId != 0L && !targetDepartmentId.equals(currentDepartmentId)) {
            // Only an explicit, different department is refused. Null or 0 from a non-admin
            // silently falls through to their own department.
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的题目分类");
        }
        
        // 返回实际使用的部门ID
        return currentDepartmentId;
    }
}
