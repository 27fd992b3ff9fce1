package com.dradatro.training.module.exam.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.exam.dto.AutoPaperDTO;
import com.dradatro.training.module.exam.dto.PaperDTO;
import com.dradatro.training.module.exam.dto.PaperQueryDTO;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.vo.PaperVO;

import java.util.List;

/**
 * 试卷服务接口
 */
public interface PaperService extends IService<Paper> {

    /**
     * 分页查询试卷列表
     * @param queryDTO 查询条件
     * @return 分页结果
     */
    PageResult<PaperVO> pagePapers(PaperQueryDTO queryDTO);

    /**
     * 获取试卷详情
     * @param paperId 试卷ID
     * @return 试卷详情VO
     */
    PaperVO getPaperDetail(Long paperId);

    /**
     * 创建试卷（手动组卷）
     * @param paperDTO 试卷DTO
     * @return 试卷ID
     */
    Long createPaper(PaperDTO paperDTO);

    /**
     * 自动组卷
     * @param autoPaperDTO 自动组卷DTO
     * @return 试卷ID
     */
    Long createAutoPaper(AutoPaperDTO autoPaperDTO);

    /**
     * 更新试卷
     * @param paperDTO 试卷DTO
     */
    void updatePaper(PaperDTO paperDTO);

    /**
     * 删除试卷
     * @param paperId 试卷ID
     */
    void deletePaper(Long paperId);

    /**
     * 发布试卷
     * @param paperId 试卷ID
     */
    void publishPaper(Long paperId);

    /**
     * 下线试卷
     * @param paperId 试卷ID
     */
    void offlinePaper(Long paperId);

    /**
     * 获取部门已发布的试卷列表
     * @param deptId 部门ID
     * @return 试卷列表
     */
    List<PaperVO> listPublishedByDepartment(Long deptId);

    /**
     * 获取已发布的试卷列表
     * @return 试卷列表
     */
    List<PaperVO> listPublishedPapers();
}
