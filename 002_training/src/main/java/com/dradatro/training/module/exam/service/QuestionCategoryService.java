package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.exam.dto.QuestionCategoryDTO;
import com.dradatro.training.module.exam.entity.QuestionCategory;
import com.dradatro.training.module.exam.vo.QuestionCategoryVO;

import java.util.List;

/**
 * 题目分类服务接口
 */
public interface QuestionCategoryService extends IService<QuestionCategory> {

    /**
     * 获取分类树形结构
     * @param departmentId 部门ID
     * @return 分类树
     */
    List<QuestionCategoryVO> getCategoryTree(Long departmentId);

    /**
     * 获取分类列表
     * @param departmentId 部门ID
     * @return 分类列表
     */
    List<QuestionCategoryVO> listCategories(Long departmentId);

    /**
     * 获取可选择的分类列表
     * @return 分类列表
     */
    List<QuestionCategoryVO> listSelectableCategories();

    /**
     * 获取分类详情
     * @param categoryId 分类ID
     * @return 分类详情
     */
    QuestionCategoryVO getCategoryDetail(Long categoryId);

    /**
     * 创建分类
     * @param categoryDTO 分类DTO
     * @return 分类ID
     */
    Long createCategory(QuestionCategoryDTO categoryDTO);

    /**
     * 更新分类
     * @param categoryDTO 分类DTO
     */
    void updateCategory(QuestionCategoryDTO categoryDTO);

    /**
     * 删除分类
     * @param categoryId 分类ID
     */
    void deleteCategory(Long categoryId);
}
