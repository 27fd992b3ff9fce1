package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.exam.dto.ExamDTO;
import com.dradatro.training.module.exam.dto.ExamQueryDTO;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.vo.ExamVO;

import java.util.List;

/**
 * 考试服务接口
 */
public interface ExamService extends IService<Exam> {

    /**
     * 分页查询考试列表
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    PageResult<ExamVO> pageExams(ExamQueryDTO queryDTO);

    /**
     * 获取考试详情
     * @param examId 考试ID
     * @return 考试详情VO
     */
    ExamVO getExamDetail(Long examId);

    /**
     * 创建考试
     * @param examDTO 考试DTO
     * @return 考试ID
     */
    Long createExam(ExamDTO examDTO);

    /**
     * 更新考试
     * @param examDTO 考试DTO
     */
    void updateExam(ExamDTO examDTO);

    /**
     * 删除考试
     * @param examId 考试ID
     */
    void deleteExam(Long examId);

    /**
     * 获取用户可参加的考试列表
     * @param userId 用户ID
     * @return 考试列表
     */
    List<ExamVO> listMyExams(Long userId);

    /**
     * 检查用户是否可以参加考试
     * @param examId 考试ID
     * @param userId 用户ID
     * @return 是否可以参加
     */
    boolean canTakeExam(Long examId, Long userId);
}
