package com.dradatro.training.module.student.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.student.dto.response.TrainingDetailResponse;
import com.dradatro.training.module.student.vo.StudentTrainingVO;

/**
 * 学员端培训目标服务接口
 *
 * <p>提供学员端培训列表查询和培训详情查询功能。
 */
public interface StudentTrainingService {

    /**
     * 分页查询学员培训列表
     *
     * @param userId 当前用户ID
     * @param departmentId 部门隔离ID
     * @param status 状态筛选（可选）
     * @param pageNum 页码
     * @param pageSize 每页数量
     * @return 培训分页结果
     */
    PageResult<StudentTrainingVO> pageTraining(Long userId, Long departmentId, Integer status, Integer pageNum, Integer pageSize);

    /**
     * 获取培训详情
     *
     * @param userId 当前用户ID
     * @param planId 培训计划ID
     * @return 培训详情
     */
    TrainingDetailResponse getTrainingDetail(Long userId, Long planId);

    /**
     * 计算培训进度
     *
     * @param planId 培训计划ID
     * @param userId 当前用户ID
     * @return 进度百分比（0-100）
     */
    int calculateProgress(Long planId, Long userId);

    /**
     * 检查是否完成所有课程
     *
     * @param planId 培训计划ID
     * @param userId 当前用户ID
     * @return true-全部完成，false-未完成
     */
    boolean isCompleted(Long planId, Long userId);
}
