package com.dradatro.training.module.student.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.student.dto.request.ExamAnswerSaveRequest;
import com.dradatro.training.module.student.dto.request.ExamSubmitRequest;
import com.dradatro.training.module.student.dto.response.ExamStartResponse;
import com.dradatro.training.module.student.dto.response.ExamSubmitResponse;
import com.dradatro.training.module.student.vo.ExamRecordVO;
import com.dradatro.training.module.student.vo.StudentExamVO;

/**
 * 考试答卷服务接口
 */
public interface ExamTakingService {

    /**
     * 获取学员考试列表
     *
     * @param userId 当前用户ID
     * @param departmentId 部门隔离ID
     * @param status 考试状态筛选
     * @param keyword 关键词搜索
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @return 考试分页结果
     */
    PageResult<StudentExamVO> pageExam(Long userId, Long departmentId, Integer status, String keyword, Integer pageNum, Integer pageSize);

    /**
     * 获取考试详情
     *
     * @param userId 当前用户ID
     * @param examId 考试ID
     * @return 考试详情
     */
    StudentExamVO getExamDetail(Long userId, Long examId);

    /**
     * 开始考试
     *
     * @param userId 当前用户ID
     * @param departmentId 当前用户部门ID
     * @param examId 考试ID
     * @return 考试开始响应
     */
    ExamStartResponse startExam(Long userId, Long departmentId, Long examId);

    /**
     * 继续考试（断点续答）
     *
     * @param userId 当前用户ID
     * @param examId 考试ID
     * @param recordId 答题记录ID
     * @return 考试开始响应
     */
    ExamStartResponse continueExam(Long userId, Long examId, Long recordId);

    /**
     * 暂存答案
     *
     * @param userId 当前用户ID
     * @param recordId 答题记录ID
     * @param request 答案保存请求
     */
    void saveAnswers(Long userId, Long recordId, ExamAnswerSaveRequest request);

    /**
     * 提交考试
     *
     * @param userId 当前用户ID
     * @param recordId 答题记录ID
     * @param request 考试提交请求
     * @return 考试提交结果
     */
    ExamSubmitResponse submitExam(Long userId, Long recordId, ExamSubmitRequest request);

    /**
     * 系统强制提交
     *
     * @param recordId 答题记录ID
     * @param version 答题记录的乐观锁版本号
     * @return 是否提交成功
     */
    boolean submitBySystem(Long recordId, Integer version);

    /**
     * 获取考试成绩
     *
     * @param userId 当前用户ID
     * @param recordId 答题记录ID
     * @return 考试成绩
     */
    ExamRecordVO getExamRecord(Long userId, Long recordId);

    /**
     * 计算排名
     *
     * @param examId 考试ID
     * @param userId 用户ID
     * @return 排名数组
     */
    int[] calculateRank(Long examId, Long userId);
}
