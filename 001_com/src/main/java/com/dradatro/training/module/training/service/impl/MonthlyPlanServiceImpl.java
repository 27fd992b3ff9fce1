/*
 * Manages monthly training plans: paged listing filtered by month, status, department and keyword,
 * detail lookup, create, edit and delete. Each row becomes a view object through convertToVO,
 * which resolves department and user names with one select per reference. Listing and creation
 * read the caller from UserContextHolder, so a context must be set on the thread first. Plans are
 * created NOT_STARTED and can be edited or deleted only while still in that state. There is no
 * source type, source demand or batch generation here.
 */
package com.dradatro.training.module.training.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TrainingForm;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.ExecutorIdsUtil;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.dto.MonthlyPlanDTO;
import com.dradatro.training.module.training.dto.MonthlyPlanQueryDTO;
import com.dradatro.training.module.training.entity.MonthlyPlan;
import com.dradatro.training.module.training.mapper.MonthlyPlanMapper;
import com.dradatro.training.module.training.service.MonthlyPlanService;
import com.dradatro.training.module.training.vo.MonthlyPlanVO;
import lombok.RequiredArgsConstructor;

import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 月度计划服务实现类
 */
@Service
@RequiredArgsConstructor
public class MonthlyPlanServiceImpl extends ServiceImpl<MonthlyPlanMapper, MonthlyPlan> implements MonthlyPlanService {

    /**
     * Used only to resolve names in convertToVO. Monthly plan rows are read and written through
     * the inherited ServiceImpl methods.
     */
    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;

    @Override
    public PageResult<MonthlyPlanVO> pageMonthlyPlans(MonthlyPlanQueryDTO queryDTO) {
        UserContext userContext = UserContextHolder.getContext();

        LambdaQueryWrapper<MonthlyPlan> wrapper = new LambdaQueryWrapper<>();

        // 按月份筛选
        if (queryDTO.getPlanMonth() != null && !queryDTO.getPlanMonth().isBlank()) {
            // planMonth is matched as an exact string, so the request must use the same format as
            // the stored value. A blank month means no month filter.
            wrapper.eq(MonthlyPlan::getPlanMonth, queryDTO.getPlanMonth());
        }

        // 按状态筛选
        if (queryDTO.getStatus() != null) {
            // The request's status code is converted to PlanStatus so it compares against the
            // enum-typed column.
            wrapper.eq(MonthlyPlan::getStatus, PlanStatus.of(queryDTO.getStatus()));
        }

        // 权限过滤
        if ("ADMIN".equals(userContext.getRole())) {
            if (queryDTO.getDepartmentId() != null) {
                // Admins may narrow the page to one department or, without a departmentId, see
                // every department. Any other role is always limited to its own department from
                // the context, and the request's departmentId is ignored.
                wrapper.eq(MonthlyPlan::getExecuteDepartmentId, queryDTO.getDepartmentId());
            }
        } else {
            wrapper.eq(MonthlyPlan::getExecuteDepartmentId, userContext.getDepartmentId());
        }

        // 关键字搜索
        if (queryDTO.getKeyword() != null && !queryDTO.getKeyword().isBlank()) {
            // The OR is grouped by and(...) so it cannot bypass the other conditions. With a
            // status and the keyword 'fire' the condition is status = ? AND (planName LIKE
            // '%fire%' OR trainingTheme LIKE '%fire%').
            wrapper.and(w -> w.like(MonthlyPlan::getPlanName, queryDTO.getKeyword())
                    .or().like(MonthlyPlan::getTrainingTheme, queryDTO.getKeyword()));
        }

        wrapper.orderByDesc(BaseEntity::getCreateTime);

        // Records are converted one by one, and each conversion issues its own lookups. The totals
        // in PageResult come from the entity page.
        Page<MonthlyPlan> page = this.page(queryDTO.toPage(), wrapper);
        List<MonthlyPlanVO> voList = page.getRecords().stream()
                .map(this::convertToVO)
                .toList();

        return PageResult.of(page, voList);
    }

    @Override
    public MonthlyPlanVO getMonthlyPlanDetail(Long id) {
        MonthlyPlan plan = this.getById(id);
        if (plan == null) {
            // An unknown id becomes DATA_NOT_FOUND rather than a null result.
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "月度计划不存在");
        }
        return convertToVO(plan);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createMonthlyPlan(MonthlyPlanDTO dto) {
        UserContext userContext = UserContextHolder.getContext();

        MonthlyPlan plan = new MonthlyPlan();
        plan.setPlanName(dto.getPlanName());
        plan.setPlanMonth(dto.getPlanMonth());
        plan.setTrainingTheme(dto.getTrainingTheme());
        plan.setTrainingForm(TrainingForm.of(dto.getTrainingForm()));
        plan.setPurpose(dto.getPurpose());
        plan.setTrainingYearMonth(dto.getTrainingYearMonth());
        plan.setTraineeCount(dto.getTraineeCount());
        plan.setSessionCount(dto.getSessionCount());
        plan.setExecuteDepartmentId(dto.getExecuteDepartmentId());
        plan.setResponsiblePersonId(dto.getResponsiblePersonId());
        plan.setExecutorIds(ExecutorIdsUtil.toString(dto.getExecutorIds()));
        // Status is always forced to NOT_STARTED and the creator taken from the context, whatever
        // the caller sends.
        plan.setStatus(PlanStatus.NOT_STARTED);
        plan.setCreatorId(userContext.getUserId());

        // save fills the generated id back into the entity, and that id is what gets returned.
        this.save(plan);
        return plan.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateMonthlyPlan(MonthlyPlanDTO dto) {
        MonthlyPlan plan = this.getById(dto.getId());
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "月度计划不存在");
        }

        // 只有未开始状态才能编辑
        if (plan.getStatus() != PlanStatus.NOT_STARTED) {
            // Any status other than NOT_STARTED, including null, blocks editing, so plans already
            // under way or finished keep their stored values.
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅未开始状态的月度计划可编辑");
        }

        // All editable fields are replaced from the DTO, while status and creator keep their
        // stored values.
        plan.setPlanName(dto.getPlanName());
        plan.setPlanMonth(dto.getPlanMonth());
        plan.setTrainingTheme(dto.getTrainingTheme());
        plan.setTrainingForm(TrainingForm.of(dto.getTrainingForm()));
        plan.setPurpose(dto.getPurpose());
        plan.setTrainingYearMonth(dto.getTrainingYearMonth());
        plan.setTraineeCount(dto.getTraineeCount());
        plan.setSessionCount(dto.getSessionCount());
        plan.setExecuteDepartmentId(dto.getExecuteDepartmentId());
        plan.setResponsiblePersonId(dto.getResponsiblePersonId());
        plan.setExecutorIds(ExecutorIdsUtil.toString(dto.getExecutorIds()));

        this.updateById(plan);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteMonthlyPlan(Long id) {
        MonthlyPlan plan = this.getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "月度计划不存在");
        }

        // 只有未开始状态才能删除
        if (plan.getStatus() != PlanStatus.NOT_STARTED) {
            // Deletion follows the same NOT_STARTED rule as editing. It is checked after the
            // existence check, so a missing id reports DATA_NOT_FOUND first.
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅未开始状态的月度计划可删除");
        }

        this.removeById(id);
    }

    /**
     * 实体转VO
     */
    private MonthlyPlanVO convertToVO(MonthlyPlan plan) {
        MonthlyPlanVO vo = new MonthlyPlanVO();
        vo.setId(plan.getId());
        vo.setPlanName(plan.getPlanName());
        vo.setPlanMonth(plan.getPlanMonth());
        vo.setTrainingTheme(plan.getTrainingTheme());
        // Each enum becomes a code plus its description, and both are null when the enum field is
        // null.
        vo.setTrainingForm(plan.getTrainingForm() != null ? plan.getTrainingForm().getCode() : null);
        vo.setTrainingFormName(plan.getTrainingForm() != null ? plan.getTrainingForm().getDesc() : null);
        vo.setPurpose(plan.getPurpose());
        vo.setTrainingYearMonth(plan.getTrainingYearMonth());
        vo.setTraineeCount(plan.getTraineeCount());
        vo.setSessionCount(plan.getSessionCount());
        vo.setExecuteDepartmentId(plan.getExecuteDepartmentId());
        vo.setResponsiblePersonId(plan.getResponsiblePersonId());
        vo.setExecutorIds(plan.getExecutorIds());
        vo.setStatus(plan.getStatus() != null ? plan.getStatus().getCode() : null);
        vo.setStatusName(plan.getStatus() != null ? plan.getStatus().getDesc() : null);
        vo.setCreatorId(plan.getCreatorId());
        vo.setCreateTime(plan.getCreateTime());
        vo.setUpdateTime(plan.getUpdateTime());

        // 关联查询名称
        if (plan.getExecuteDepartmentId() != null) {
            // Every reference costs a separate select, up to three per plan. A referenced row that
            // has been removed leaves its name null instead of failing.
            Department dept = departmentMapper.selectById(plan.getExecuteDepartmentId());
            if (dept != null) {
                vo.setDepartmentName(dept.getName());
            }
        }

        if (plan.getResponsiblePersonId() != null) {
            User user = userMapper.selectById(plan.getResponsiblePersonId());
            if (user != null) {
                vo.setResponsiblePersonName(user.getRealName());
            }
        }

        if (plan.getCreatorId() != null) {
            User user = userMapper.selectById(plan.getCreatorId());
            if (user != null) {
                vo.setCreatorName(user.getRealName());
            }
        }

        return vo;
    }
}
