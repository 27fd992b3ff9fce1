package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.module.exam.dto.ReviewSubmitDTO;
import com.dradatro.training.module.exam.dto.SubmitExamDTO;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.vo.ExamPaperVO;
import com.dradatro.training.module.student.vo.ExamRecordVO;

import java.util.List;

/**
 * 考试记录服务接口
 */
public interface ExamRecordService extends IService<ExamRecord> {

    /**
     * 开始考试
     * @param examId 考试ID
     * @param userId 用户ID
     * @return 考试试卷信息
     */
    ExamPaperVO startExam(Long examId, Long userId);

    /**
     * 获取考试试卷
     * @param recordId 考试记录ID
     * @return 考试试卷信息
     */
    ExamPaperVO getExamPaper(Long recordId);

    /**
     * 保存答案
     * @param submitDTO 提交考试DTO
     */
    void saveAnswers(SubmitExamDTO submitDTO);

    /**
     * 提交考试
     * @param submitDTO 提交考试DTO
     * @return 考试记录VO
     */
    ExamRecordVO submitExam(SubmitExamDTO submitDTO);

    /**
     * 获取考试记录详情
     * @param recordId 考试记录ID
     * @return 考试记录VO
     */
    ExamRecordVO getRecordDetail(Long recordId);

    /**
     * 获取用户考试记录列表
     * @param examId 考试ID
     * @param userId 用户ID
     * @return 考试记录列表
     */
    List<ExamRecordVO> listUserRecords(Long examId, Long userId);

    /**
     * 获取考试的所有考试记录
     * @param examId 考试ID
     * @return 考试记录列表
     */
    List<ExamRecordVO> listExamRecords(Long examId);

    /**
     * 获取用户的考试次数
     * @param examId 考试ID
     * @param userId 用户ID
     * @return 考试次数
     */
    int getUserAttemptCount(Long examId, Long userId);

    /**
     * 获取用户的最高分
     * @param examId 考试ID
     * @param userId 用户ID
     * @return 最高分
     */
    Integer getUserHighestScore(Long examId, Long userId);

    /**
     * 获取待评卷列表
     *
     * @param examId 考试ID
     * @return 待评卷记录列表
     */
    List<ExamRecordVO> listPendingReview(Long examId);

    /**
     * 提交人工评卷分数
     *
     * @param recordId 考试记录ID
     * @param reviewDTO 评卷提交DTO
     * @param reviewerId 评卷人ID
     * @param reviewerRole 评卷人角色
     * @param reviewerDeptId 评卷人部门ID
     */
    void submitReview(Long recordId, ReviewSubmitDTO reviewDTO,
                      Long reviewerId, String reviewerRole, Long reviewerDeptId);
}
