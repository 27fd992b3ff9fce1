/*
 * Manages training demands: paged listing, detail view, create, edit, delete, and a status
 * workflow driven by the caller in `UserContextHolder`. Users without the "ADMIN" role are limited
 * to their own department. The list query enforces this, and so does `getAccessibleDemand`, which
 * every per-id operation except approve and reject goes through. Approve and reject instead
 * require "ADMIN" and skip the department check. Every status change passes `transitionStatus`
 * before the row is saved. `convertToVO` turns each entity into a response, looking up department
 * and user names one by one.
 */
package com.dradatro.training.module.training.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.enums.TrainingForm;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.dto.TrainingDemandDTO;
import com.dradatro.training.module.training.dto.TrainingDemandQueryDTO;
import com.dradatro.training.module.training.entity.TrainingDemand;
import com.dradatro.training.module.training.mapper.TrainingDemandMapper;
import com.dradatro.training.module.training.service.TrainingDemandService;
import com.dradatro.training.module.training.vo.TrainingDemandVO;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 培训需求服务实现
 * 实现培训需求 CRUD、状态流转（管理员审批/驳回）、详情查询（含关联名称）
 */
@Service
@RequiredArgsConstructor
public class TrainingDemandServiceImpl extends ServiceImpl<TrainingDemandMapper, TrainingDemand>
        implements TrainingDemandService {

    /**
     * Used only by `convertToVO` to resolve the department name.
     */
    private final DepartmentMapper departmentMapper;
    /**
     * Used only by `convertToVO` to resolve applicant, reviewer and creator names.
     */
    private final UserMapper userMapper;

    @Override
    public PageResult<TrainingDemandVO> pageDemands(TrainingDemandQueryDTO queryDTO) {
        // Read once per call, and its role and department decide the data scope below.
        UserContext userContext = UserContextHolder.getContext();

        LambdaQueryWrapper<TrainingDemand> wrapper = new LambdaQueryWrapper<>();

        // 状态过滤
        if (queryDTO.getStatus() != null) {
            // The incoming status code is turned into the enum with `DemandStatus.of` before
            // comparing.
            wrapper.eq(TrainingDemand::getStatus, DemandStatus.of(queryDTO.getStatus()));
        }

        // 数据权限：非管理员只能看本部门，管理员可看全部
        if ("ADMIN".equals(userContext.getRole())) {
            // For admins the department filter is optional. Leaving it out lists every department.
            if (queryDTO.getDepartmentId() != null) {
                wrapper.eq(TrainingDemand::getDepartmentId, queryDTO.getDepartmentId());
            }
        } else {
            // For non-admins any requested department id is ignored, and their own department is
            // always applied.
            wrapper.eq(TrainingDemand::getDepartmentId, userContext.getDepartmentId());
        }

        // 关键词搜索
        if (queryDTO.getKeyword() != null && !queryDTO.getKeyword().isBlank()) {
            // Blank keywords are skipped. MyBatis-Plus `like` matches the keyword anywhere in the
            // title.
            wrapper.like(TrainingDemand::getTitle, queryDTO.getKeyword());
        }

        // Newest demands come first.
        wrapper.orderByDesc(TrainingDemand::getCreateTime);

        // Each record on the page then goes through `convertToVO`, which can issue up to four
        // extra lookups per row.
        Page<TrainingDemand> page = this.page(queryDTO.toPage(), wrapper);
        List<TrainingDemandVO> voList = page.getRecords().stream()
                .map(this::convertToVO)
                .toList();

        return PageResult.of(page, voList);
    }

    @Override
    public TrainingDemandVO getDemandDetail(Long id) {
        // Not found and forbidden errors come from `getAccessibleDemand` before any conversion.
        return convertToVO(getAccessibleDemand(id));
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createDemand(TrainingDemandDTO dto) {
        // The caller becomes both applicant and creator, and every new demand starts as DRAFT.
        UserContext userContext = UserContextHolder.getContext();

        TrainingDemand demand = new TrainingDemand();
        demand.setTitle(dto.getTitle());
        // The form code from the DTO is converted with `TrainingForm.of`.
        demand.setTrainingForm(TrainingForm.of(dto.getTrainingForm()));
        demand.setPurpose(dto.getPurpose());
        demand.setEstimatedTime(dto.getEstimatedTime());
        demand.setTraineeCount(dto.getTraineeCount());
        demand.setSessionCount(dto.getSessionCount());
        demand.setApplicantId(userContext.getUserId());
        demand.setStatus(DemandStatus.DRAFT);
        demand.setCreatorId(userContext.getUserId());

        // 管理员创建时需指定部门，其他角色自动绑定本部门
        if ("ADMIN".equals(userContext.getRole())) {
            // Admins must name a department explicitly. A non-admin's DTO department is ignored in
            // favour of their own.
            Long deptId = dto.getDepartmentId();
            if (deptId == null) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "管理员创建需求需指定部门");
            }
            demand.setDepartmentId(deptId);
        } else {
            demand.setDepartmentId(userContext.getDepartmentId());
        }

        // `save` fills the generated id into the entity, which is what gets returned.
        this.save(demand);
        return demand.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateDemand(TrainingDemandDTO dto) {
        // Loading through `getAccessibleDemand` applies the department check before the status
        // check.
        TrainingDemand demand = getAccessibleDemand(dto.getId());

        // 仅草稿或已驳回状态可编辑
        if (demand.getStatus() != DemandStatus.DRAFT && demand.getStatus() != DemandStatus.REJECTED) {
            // PUBLISHED, UNDER_REVIEW and APPROVED demands cannot be edited.
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅草稿或已驳回状态的需求可编辑");
        }

        // Only content fields are overwritten, each copied straight from the DTO. Department,
        // applicant, status and review data stay as they were, so a REJECTED demand remains
        // REJECTED until it is resubmitted.
        demand.setTitle(dto.getTitle());
        demand.setTrainingForm(TrainingForm.of(dto.getTrainingForm()));
        demand.setPurpose(dto.getPurpose());
        demand.setEstimatedTime(dto.getEstimatedTime());
        demand.setTraineeCount(dto.getTraineeCount());
        demand.setSessionCount(dto.getSessionCount());

        this.updateById(demand);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteDemand(Long id) {
        // Deletion is allowed only in DRAFT. Once published, a demand can no longer be removed
        // here.
        TrainingDemand demand = getAccessibleDemand(id);

        // 仅草稿状态可删除
        if (demand.getStatus() != DemandStatus.DRAFT) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅草稿状态的需求可删除");
        }

        this.removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publishDemand(Long id) {
        TrainingDemand demand = getAccessibleDemand(id);

        // Succeeds only from DRAFT. The new status is persisted by the `updateById` that follows.
        transitionStatus(demand, DemandStatus.PUBLISHED);
        this.updateById(demand);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void submitReview(Long id) {
        TrainingDemand demand = getAccessibleDemand(id);

        // Accepts PUBLISHED and REJECTED as starting points, which is how a rejected demand is
        // resubmitted.
        transitionStatus(demand, DemandStatus.UNDER_REVIEW);
        this.updateById(demand);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void approveDemand(Long id) {
        UserContext userContext = UserContextHolder.getContext();
        // The role is checked before the lookup, so non-admins get FORBIDDEN even for ids that do
        // not exist.
        if (!"ADMIN".equals(userContext.getRole())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "仅管理员可审批需求");
        }

        // Loaded with `getById` rather than `getAccessibleDemand`, so there is no department
        // restriction.
        TrainingDemand demand = this.getById(id);
        if (demand == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训需求不存在");
        }

        transitionStatus(demand, DemandStatus.APPROVED);
        // Reviewer and time are set only after the transition passes. For example, approving an
        // APPROVED demand throws first and leaves them as they were.
        demand.setReviewerId(userContext.getUserId());
        demand.setReviewTime(LocalDateTime.now());
        this.updateById(demand);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void rejectDemand(Long id, String remark) {
        UserContext userContext = UserContextHolder.getContext();
        if (!"ADMIN".equals(userContext.getRole())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "仅管理员可审批需求");
        }

        // A reason is mandatory for rejection, and it is stored as the review remark.
        if (remark == null || remark.isBlank()) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "驳回原因不能为空");
        }

        // The remark is validated before the lookup, so a blank remark fails even for ids that do
        // not exist.
        TrainingDemand demand = this.getById(id);
        if (demand == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训需求不存在");
        }

        transitionStatus(demand, DemandStatus.REJECTED);
        demand.setReviewerId(userContext.getUserId());
        demand.setReviewTime(LocalDateTime.now());
        demand.setReviewRemark(remark);
        this.updateById(demand);
    }

    /**
     * 按 ID 获取需求，并按数据权限校验：非管理员只能访问本部门
     */
    private TrainingDemand getAccessibleDemand(Long id) {
        // Existence is checked first, so an id that does not exist reports DATA_NOT_FOUND whatever
        // the caller's role.
        TrainingDemand demand = this.getById(id);
        if (demand == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训需求不存在");
        }
        UserContext userContext = UserContextHolder.getContext();
        // Admins pass regardless of department. `Objects.equals` also counts two null department
        // ids as a match.
        if (!"ADMIN".equals(userContext.getRole())
                && !Objects.equals(demand.getDepartmentId(), userContext.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权访问该培训需求");
        }
        return demand;
    }

    /**
     * 状态流转校验
     * 允许的流转：DRAFT->PUBLISHED(发布), PUBLISHED->UNDER_REVIEW(提交审核),
     *            UNDER_REVIEW->APPROVED(审批通过), UNDER_REVIEW->REJECTED(驳回),
     *            REJECTED->UNDER_REVIEW(重新提交)
     */
    private void transitionStatus(TrainingDemand demand, DemandStatus targetStatus) {
        // Each current status has a fixed set of targets. UNDER_REVIEW allows APPROVED or
        // REJECTED, while APPROVED allows none.
        DemandStatus currentStatus = demand.getStatus();
        boolean allowed = false;

        switch (currentStatus) {
            case DRAFT -> allowed = (targetStatus == DemandStatus.PUBLISHED);
            case PUBLISHED -> allowed = (targetStatus == DemandStatus.UNDER_REVIEW);
            case UNDER_REVIEW -> allowed = (targetStatus == DemandStatus.APPROVED || targetStatus == DemandStatus.REJECTED);
            case REJECTED -> allowed = (targetStatus == DemandStatus.UNDER_REVIEW); // 重新提交
            case APPROVED -> allowed = false; // 已审批通过不可再流转
        }

        // The error names both statuses by their descriptions, for example PUBLISHED to APPROVED.
        if (!allowed) {
            throw new BusinessException(ResultCode.BAD_REQUEST,
                    "非法状态流转: " + (currentStatus != null ? currentStatus.getDesc() : "null") + " -> " + targetStatus.getDesc());
        }

        // Only the in-memory entity changes, so each caller must follow with `updateById` to
        // persist it.
        demand.setStatus(targetStatus);
    }

    /**
     * 实体转 VO，填充关联名称
     */
    private TrainingDemandVO convertToVO(TrainingDemand demand) {
        TrainingDemandVO vo = new TrainingDemandVO();
        vo.setId(demand.getId());
        vo.setTitle(demand.getTitle());
        // Enums are exposed as both a code and a description, and become null when the enum is
        // unset.
        vo.setTrainingForm(demand.getTrainingForm() != null ? demand.getTrainingForm().getCode() : null);
        vo.setTrainingFormName(demand.getTrainingForm() != null ? demand.getTrainingForm().getDesc() : null);
        vo.setPurpose(demand.getPurpose());
        vo.setEstimatedTime(demand.getEstimatedTime());
        vo.setTraineeCount(demand.getTraineeCount());
        vo.setSessionCount(demand.getSessionCount());
        vo.setDepartmentId(demand.getDepartmentId());
        vo.setApplicantId(demand.getApplicantId());
        vo.setStatus(demand.getStatus() != null ? demand.getStatus().getCode() : null);
        vo.setStatusName(demand.getStatus() != null ? demand.getStatus().getDesc() : null);
        vo.setReviewerId(demand.getReviewerId());
        vo.setReviewTime(demand.getReviewTime());
        vo.setReviewRemark(demand.getReviewRemark());
        vo.setCreatorId(demand.getCreatorId());
        vo.setCreateTime(demand.getCreateTime());
        vo.setUpdateTime(demand.getUpdateTime());

        // 填充关联名称
        if (demand.getDepartmentId() != null) {
            // Each name is resolved separately. A missing department or user leaves its name null
            // instead of failing.
            Department dept = departmentMapper.selectById(demand.getDepartmentId());
            if (dept != null) {
                vo.setDepartmentName(dept.getName());
            }
        }
        if (demand.getApplicantId() != null) {
            User applicant = userMapper.selectById(demand.getApplicantId());
            if (applicant != null) {
                vo.setApplicantName(applicant.getRealName());
            }
        }
        if (demand.getReviewerId() != null) {
            User reviewer = userMapper.selectById(demand.getReviewerId());
            if (reviewer != null) {
                vo.setReviewerName(reviewer.getRealName());
            }
        }
        if (demand.getCreatorId() != null) {
            User creator = userMapper.selectById(demand.getCreatorId());
            if (creator != null) {
                vo.setCreatorName(creator.getRealName());
            }
        }

        // Every id field is copied whether or not its name could be resolved.
        return vo;
    }
}
