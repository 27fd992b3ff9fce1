/*
 * Declares the monthly plan operations: paged listing, detail lookup by id, create returning the
 * new id, update from the given DTO, and delete by id.
 */
package com.dradatro.training.module.training.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.training.dto.MonthlyPlanDTO;
import com.dradatro.training.module.training.dto.MonthlyPlanQueryDTO;
import com.dradatro.training.module.training.vo.MonthlyPlanVO;

public interface MonthlyPlanService {
    PageResult<MonthlyPlanVO> pageMonthlyPlans(MonthlyPlanQueryDTO queryDTO);
    MonthlyPlanVO getMonthlyPlanDetail(Long id);
    Long createMonthlyPlan(MonthlyPlanDTO dto);
    void updateMonthlyPlan(MonthlyPlanDTO dto);
    void deleteMonthlyPlan(Long id);
}
