/*
 * Declares the contract for paging, reading, creating, updating and deleting training demands, and
 * for moving one through publishing, review submission, approval and rejection; among the writes,
 * only createDemand returns a value, the new id.
 */
package com.dradatro.training.module.training.service;

import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.training.dto.TrainingDemandDTO;
import com.dradatro.training.module.training.dto.TrainingDemandQueryDTO;
import com.dradatro.training.module.training.vo.TrainingDemandVO;

public interface TrainingDemandService {

    PageResult<TrainingDemandVO> pageDemands(TrainingDemandQueryDTO query);

    TrainingDemandVO getDemandDetail(Long id);

    Long createDemand(TrainingDemandDTO dto);

    void updateDemand(TrainingDemandDTO dto);

    void deleteDemand(Long id);

    void publishDemand(Long id);

    void submitReview(Long id);

    void approveDemand(Long id);

    void rejectDemand(Long id, String reason);
}
