package com.dradatro.training.module.student.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.student.dto.request.ProgressUpdateRequest;
import com.dradatro.training.module.student.vo.StudentKnowledgeVO;

/**
 * 学员端知识库学习服务接口
 */
public interface KnowledgeLearningService {

    /**
     * 分页查询可见的知识列表
     */
    PageResult<StudentKnowledgeVO> pageKnowledge(Long userId, Long departmentId, Long groupId, Long categoryId, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 获取知识详情（含课件和学习进度）
     */
    StudentKnowledgeVO getKnowledgeDetail(Long userId, Long knowledgeId);

    /**
     * 开始学习（初始化课件进度记录）
     */
    void startLearning(Long userId, Long departmentId, Long knowledgeId);

    /**
     * 更新课件学习进度
     */
    void updateProgress(Long userId, Long knowledgeId, ProgressUpdateRequest request);

    /**
     * 标记知识为已完成
     */
    void completeLearning(Long userId, Long knowledgeId);
}
