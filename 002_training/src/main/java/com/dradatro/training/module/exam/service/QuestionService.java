package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.exam.dto.QuestionDTO;
import com.dradatro.training.module.exam.dto.QuestionQueryDTO;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.vo.QuestionVO;

import java.util.List;

/**
 * 题目服务接口
 */
public interface QuestionService extends IService<Question> {

    /**
     * 分页查询题目列表
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    PageResult<QuestionVO> pageQuestions(QuestionQueryDTO queryDTO);

    /**
     * 获取题目详情
     * @param questionId 题目ID
     * @return 题目详情VO
     */
    QuestionVO getQuestionDetail(Long questionId);

    /**
     * 创建题目
     * @param questionDTO 题目DTO
     * @return 题目ID
     */
    Long createQuestion(QuestionDTO questionDTO);

    /**
     * 更新题目
     * @param questionDTO 题目DTO
     */
    void updateQuestion(QuestionDTO questionDTO);

    /**
     * 删除题目
     * @param questionId 题目ID
     */
    void deleteQuestion(Long questionId);

    /**
     * 发布题目
     * @param questionId 题目ID
     */
    void publishQuestion(Long questionId);

    /**
     * 下架题目
     * @param questionId 题目ID
     */
    void offlineQuestion(Long questionId);

    /**
     * 根据分类获取题目列表
     * @param categoryId 分类ID
     * @return 题目列表
     */
    List<QuestionVO> listByCategory(Long categoryId);

    /**
     * 获取部门可用的已发布题目列表
     * @param departmentId 部门ID
     * @param type 题目类型
     * @return 题目列表
     */
    List<QuestionVO> listPublishedByDepartment(Long departmentId, String type);
}
