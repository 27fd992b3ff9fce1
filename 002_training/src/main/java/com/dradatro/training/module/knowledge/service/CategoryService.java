package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.knowledge.dto.CategoryDTO;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.vo.CategoryVO;

import java.util.List;

/**
 * 知识分类服务接口
 */
public interface CategoryService extends IService<Category> {

    /**
     * 获取分类树形结构
     *
     * @param departmentId 部门ID（可选，为空则获取全部）
     * @return 树形结构列表
     */
    List<CategoryVO> getCategoryTree(Long departmentId);

    /**
     * Flat counterpart of getCategoryTree: same visibility rules, same ordering and knowledge
     * counts, but no nesting.
     */
    List<CategoryVO> listCategories(Long departmentId);

    /**
     * Categories a caller may pick as a target, without knowledge counts; non-admins see only
     * their own department.
     */
    List<CategoryVO> listSelectableCategories();

    /**
     * 获取分类详情
     *
     * @param id 分类ID
     * @return 分类信息
     */
    CategoryVO getCategoryDetail(Long id);

    /**
     * 创建分类
     *
     * @param dto 分类信息
     * @return 分类ID
     */
    Long createCategory(CategoryDTO dto);

    /**
     * 更新分类
     *
     * @param dto 分类信息
     */
    void updateCategory(CategoryDTO dto);

    /**
     * 删除分类
     *
     * @param id 分类ID
     */
    void deleteCategory(Long id);
}
