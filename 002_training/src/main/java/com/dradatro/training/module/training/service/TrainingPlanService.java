package com.dradatro.training.module.training.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.training.dto.TrainingPlanDTO;
import com.dradatro.training.module.training.dto.TrainingPlanQueryDTO;
import com.dradatro.training.module.training.vo.MyPlanVO;
import com.dradatro.training.module.training.vo.TrainingPlanVO;

import java.util.List;

/**
 * 培训计划服务接口
 */
public interface TrainingPlanService {

    // ========== 管理端接口 ==========

    /**
     * 分页查询培训计划
     */
    PageResult<TrainingPlanVO> pagePlans(TrainingPlanQueryDTO queryDTO);

    /**
     * 获取培训计划详情
     */
    TrainingPlanVO getPlanDetail(Long planId);

    /**
     * 创建培训计划
     */
    Long createPlan(TrainingPlanDTO dto);

    /**
     * 更新培训计划
     */
    void updatePlan(TrainingPlanDTO dto);

    /**
     * 删除培训计划
     */
    void deletePlan(Long planId);

    /**
     * 发布培训计划
     */
    void publishPlan(Long planId);

    /**
     * 结束培训计划
     */
    void endPlan(Long planId);

    // ========== 学员端接口 ==========

    /**
     * 获取我的培训计划列表
     */
    List<MyPlanVO> listMyPlans(Long userId);

    /**
     * 获取我的培训计划详情
     */
    MyPlanVO getMyPlanDetail(Long planId, Long userId);
}
