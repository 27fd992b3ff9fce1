package com.dradatro.training.module.knowledge.service;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;

import java.util.List;

/**
 * 知识公开范围过滤服务。
 */
public interface KnowledgeVisibilityService {

    /**
     * 构建学生可见性查询条件
     *
     * @param userId       当前学生 ID
     * @param departmentId 学生部门 ID
     * @param groupId      学生小组 ID
     * @return 叠加到 Knowledge 查询的 QueryWrapper 片段
     */
    QueryWrapper<Knowledge> buildStudentVisibilityFilter(Long userId, Long departmentId, Long groupId);

    /**
     * 更新课程可见范围配置
     *
     * @param knowledgeId 课程 ID
     * @param visibleScope 可见范围
     * @param targets       可见目标列表 (目标类型 + 目标ID)
     */
    void updateVisibleScope(Long knowledgeId, Integer visibleScope, List<VisibilityTarget> targets);

    /**
     * As a record, two targets with the same type and ID are equal. Both fields are boxed and may
     * be null.
     */
    record VisibilityTarget(Integer targetType, Long targetId) {}
}
