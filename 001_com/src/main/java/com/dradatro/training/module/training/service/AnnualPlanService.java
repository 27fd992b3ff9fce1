/*
 * Declares the annual plan operations: paged listing, detail lookup by id, create returning the
 * new id, update, delete, and batch creation of plans from a list of training demands, which
 * returns the ids of the new plans.
 */
package com.dradatro.training.module.training.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.training.dto.AnnualPlanDTO;
import com.dradatro.training.module.training.dto.AnnualPlanQueryDTO;
import com.dradatro.training.module.training.dto.BatchGenerateAnnualPlanDTO;
import com.dradatro.training.module.training.vo.AnnualPlanVO;

import java.util.List;

public interface AnnualPlanService {
    PageResult<AnnualPlanVO> pageAnnualPlans(AnnualPlanQueryDTO queryDTO);
    AnnualPlanVO getAnnualPlanDetail(Long id);
    Long createAnnualPlan(AnnualPlanDTO dto);
    void updateAnnualPlan(AnnualPlanDTO dto);
    void deleteAnnualPlan(Long id);
    List<Long> batchGenerateFromDemands(BatchGenerateAnnualPlanDTO dto);
}
