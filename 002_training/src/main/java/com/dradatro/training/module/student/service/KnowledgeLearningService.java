package com.dradatro.training.module.student.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.student.dto.request.ProgressUpdateRequest;
import com.dradatro.training.module.student.vo.StudentKnowledgeVO;

/**
 * 学员端知识学习服务接口
 */
public interface KnowledgeLearningService {

    /**
     * 分页查询学员可见知识
     *
     * <p>数据隔离规则：只返回用户所属部门的已发布知识，不包含 content 字段。
     *
     * @param userId      当前用户ID
     * @param departmentId 部门隔离ID
     * @param categoryId  分类筛选（null=全部分类）
     * @param keyword     关键词搜索（可选，匹配标题）
     * @param pageNum     页码
     * @param pageSize    每页数量
     * @return 知识分页结果
     */
    PageResult<StudentKnowledgeVO> pageKnowledge(Long userId, Long departmentId, Long categoryId, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 获取知识详情
     *
     * @param userId      当前用户ID
     * @param knowledgeId 知识ID
     * @return 知识详情（包含学习进度）
     */
    StudentKnowledgeVO getKnowledgeDetail(Long userId, Long knowledgeId);

    /**
     * 开始学习
     *
     * @param userId      当前用户ID
     * @param departmentId 部门隔离ID
     * @param knowledgeId 知识ID
     */
    void startLearning(Long userId, Long departmentId, Long knowledgeId);

    /**
     * 更新学习进度
     *
     * @param userId      当前用户ID
     * @param knowledgeId 知识ID
     * @param request     进度更新请求
     */
    void updateProgress(Long userId, Long knowledgeId, ProgressUpdateRequest request);

    /**
     * 完成学习
     *
     * @param userId      当前用户ID
     * @param knowledgeId 知识ID
     */
    void completeLearning(Long userId, Long knowledgeId);
}
