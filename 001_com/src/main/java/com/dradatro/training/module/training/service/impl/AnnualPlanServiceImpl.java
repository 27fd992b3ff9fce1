/*
 * Manages annual training plans: paged listing, detail lookup, manual create, edit, delete, and
 * bulk creation from approved training demands. Every read sends each entity through convertToVO,
 * which turns enum fields into code and description pairs and resolves department, person and
 * source-demand names one row at a time. Listing, creation and batch generation read the caller
 * from UserContextHolder, so a user context must be set on the thread before they run. Edit and
 * delete are allowed only while a plan is NOT_STARTED, and batch generation is limited to the
 * ADMIN role.
 */
package com.dradatro.training.module.training.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.enums.PlanSourceType;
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
import com.dradatro.training.module.training.converter.DemandToAnnualPlanConverter;
import com.dradatro.training.module.training.dto.AnnualPlanDTO;
import com.dradatro.training.module.training.dto.AnnualPlanQueryDTO;
import com.dradatro.training.module.training.dto.BatchGenerateAnnualPlanDTO;
import com.dradatro.training.module.training.entity.AnnualPlan;
import com.dradatro.training.module.training.entity.TrainingDemand;
import com.dradatro.training.module.training.mapper.AnnualPlanMapper;
import com.dradatro.training.module.training.mapper.TrainingDemandMapper;
import com.dradatro.training.module.training.service.AnnualPlanService;
import com.dradatro.training.module.training.vo.AnnualPlanVO;
import lombok.RequiredArgsConstructor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 年度计划服务实现类
 */
@Service
@RequiredArgsConstructor
public class AnnualPlanServiceImpl extends ServiceImpl<AnnualPlanMapper, AnnualPlan> implements AnnualPlanService {

    /**
     * Injected through the Lombok-generated constructor. These mappers load demands for batch
     * generation and resolve display names, while the plan table itself is reached through the
     * inherited ServiceImpl methods.
     */
    private final TrainingDemandMapper trainingDemandMapper;
    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;

    @Override
    public PageResult<AnnualPlanVO> pageAnnualPlans(AnnualPlanQueryDTO queryDTO) {
        UserContext userContext = UserContextHolder.getContext();

        LambdaQueryWrapper<AnnualPlan> wrapper = new LambdaQueryWrapper<>();

        // 按年度筛选
        if (queryDTO.getPlanYear() != null) {
            wrapper.eq(AnnualPlan::getPlanYear, queryDTO.getPlanYear());
        }

        // 按状态筛选
        if (queryDTO.getStatus() != null) {
            wrapper.eq(AnnualPlan::getStatus, PlanStatus.of(queryDTO.getStatus()));
        }

        // 权限过滤
        if ("ADMIN".equals(userContext.getRole())) {
            // 管理员可查看所有或指定部门
            if (queryDTO.getDepartmentId() != null) {
                // An admin who sends no departmentId gets no department condition, so the page
                // spans every department. Any other role is always pinned to its own department
                // from the context, and a departmentId in the request is ignored.
                wrapper.eq(AnnualPlan::getExecuteDepartmentId, queryDTO.getDepartmentId());
            }
        } else {
            // 普通员工只能看本部门
            wrapper.eq(AnnualPlan::getExecuteDepartmentId, userContext.getDepartmentId());
        }

        // 关键字搜索
        if (queryDTO.getKeyword() != null && !queryDTO.getKeyword().isBlank()) {
            // The two LIKE conditions are grouped by and(...) so the OR stays in parentheses. With
            // year 2024 and keyword 'safety' the query is planYear = 2024 AND (planName LIKE
            // '%safety%' OR trainingTheme LIKE '%safety%'), rather than an OR that would skip the
            // year and department conditions.
            wrapper.and(w -> w.like(AnnualPlan::getPlanName, queryDTO.getKeyword())
                    .or().like(AnnualPlan::getTrainingTheme, queryDTO.getKeyword()));
        }

        wrapper.orderByDesc(BaseEntity::getCreateTime);

        // toPage supplies the paging parameters. Records are then converted one by one, each
        // paying the lookups in convertToVO, while PageResult takes its totals from the entity
        // page.
        Page<AnnualPlan> page = this.page(queryDTO.toPage(), wrapper);
        List<AnnualPlanVO> voList = page.getRecords().stream()
                .map(this::convertToVO)
                .toList();

        return PageResult.of(page, voList);
    }

    @Override
    public AnnualPlanVO getAnnualPlanDetail(Long id) {
        AnnualPlan plan = this.getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "年度计划不存在");
        }
        return convertToVO(plan);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createAnnualPlan(AnnualPlanDTO dto) {
        UserContext userContext = UserContextHolder.getContext();

        AnnualPlan plan = new AnnualPlan();
        plan.setPlanName(dto.getPlanName());
        plan.setPlanYear(dto.getPlanYear());
        plan.setTrainingTheme(dto.getTrainingTheme());
        plan.setTrainingForm(TrainingForm.of(dto.getTrainingForm()));
        plan.setPurpose(dto.getPurpose());
        plan.setTrainingYearMonth(dto.getTrainingYearMonth());
        plan.setTraineeCount(dto.getTraineeCount());
        plan.setSessionCount(dto.getSessionCount());
        plan.setExecuteDepartmentId(dto.getExecuteDepartmentId());
        plan.setResponsiblePersonId(dto.getResponsiblePersonId());
        // The executor id list is flattened into one string column by ExecutorIdsUtil; convertToVO
        // hands that string back unchanged.
        plan.setExecutorIds(ExecutorIdsUtil.toString(dto.getExecutorIds()));
        // Manual plans always start as NOT_STARTED with source MANUAL and the current user as
        // creator, whatever else the request carries.
        plan.setStatus(PlanStatus.NOT_STARTED);
        plan.setSourceType(PlanSourceType.MANUAL);
        plan.setCreatorId(userContext.getUserId());

        // After save, MyBatis-Plus has written the generated key back into the entity, which is
        // why getId can be returned.
        this.save(plan);
        return plan.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateAnnualPlan(AnnualPlanDTO dto) {
        AnnualPlan plan = this.getById(dto.getId());
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "年度计划不存在");
        }

        // 只有未开始状态才能编辑
        if (plan.getStatus() != PlanStatus.NOT_STARTED) {
            // A null status also differs from NOT_STARTED, so only plans still explicitly
            // NOT_STARTED can be edited.
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅未开始状态的年度计划可编辑");
        }

        // Editable fields are replaced from the DTO. Status, source type, source demand id and
        // creator are not touched, so editing never changes a plan's state or origin.
        plan.setPlanName(dto.getPlanName());
        plan.setPlanYear(dto.getPlanYear());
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
    public void deleteAnnualPlan(Long id) {
        AnnualPlan plan = this.getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "年度计划不存在");
        }

        // 只有未开始状态才能删除
        if (plan.getStatus() != PlanStatus.NOT_STARTED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅未开始状态的年度计划可删除");
        }

        // Reached only after both the existence check and the NOT_STARTED check, so a missing id
        // reports DATA_NOT_FOUND before any status error.
        this.removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<Long> batchGenerateFromDemands(BatchGenerateAnnualPlanDTO dto) {
        UserContext userContext = UserContextHolder.getContext();

        // 仅管理员可操作
        if (!"ADMIN".equals(userContext.getRole())) {
            // The role check runs before any demand is read, so non-admins get FORBIDDEN even for
            // ids that do not exist.
            throw new BusinessException(ResultCode.FORBIDDEN, "仅管理员可批量生成年度计划");
        }

        // 查询需求列表
        List<TrainingDemand> demands = trainingDemandMapper.selectBatchIds(dto.getDemandIds());
        // Every requested id must resolve to a row. Asking for 3 ids and getting 2 back rejects
        // the whole batch before anything is saved. A repeated id also makes the counts differ,
        // because the lookup returns each row once.
        if (demands.size() != dto.getDemandIds().size()) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "部分需求不存在");
        }

        // 校验需求状态
        for (TrainingDemand demand : demands) {
            // All demands are checked before the first insert, so one demand that is not APPROVED
            // stops the batch, with its title in the message, and nothing is written.
            if (demand.getStatus() != DemandStatus.APPROVED) {
                throw new BusinessException(ResultCode.BAD_REQUEST,
                        "需求 [" + demand.getTitle() + "] 状态不是已通过，无法生成年度计划");
            }
        }

        List<Long> resultIds = new ArrayList<>();
        String prefix = dto.getPlanNamePrefix() != null && !dto.getPlanNamePrefix().isBlank()
                ? dto.getPlanNamePrefix() : "年度计划";

        // 逐条转换生成
        for (int i = 0; i < demands.size(); i++) {
            AnnualPlan plan = DemandToAnnualPlanConverter.convert(demands.get(i));
            if (plan != null) {
                // The suffix is the demand's position in the returned list, not a count of saved
                // plans. With prefix 'P' and three demands where the second converts to null, the
                // names are P-1 and P-3. The position follows the order in which the mapper
                // returned the rows.
                plan.setPlanName(prefix + "-" + (i + 1));
                // Year, responsible person, executors and creator come from the batch request and
                // replace whatever the converter set, so every generated plan shares them.
                plan.setPlanYear(dto.getPlanYear());
                plan.setResponsiblePersonId(dto.getResponsiblePersonId());
                plan.setExecutorIds(ExecutorIdsUtil.toString(dto.getExecutorIds()));
                plan.setCreatorId(userContext.getUserId());

                // Each save runs inside the method's transaction, so an exception on a later save
                // also rolls back the plans already inserted.
                this.save(plan);
                resultIds.add(plan.getId());
            }
        }

        // Ids follow save order and omit demands the converter skipped. The list is empty if every
        // demand was skipped.
        return resultIds;
    }

    /**
     * 实体转VO
     */
    private AnnualPlanVO convertToVO(AnnualPlan plan) {
        AnnualPlanVO vo = new AnnualPlanVO();
        vo.setId(plan.getId());
        vo.setPlanName(plan.getPlanName());
        vo.setPlanYear(plan.getPlanYear());
        vo.setTrainingTheme(plan.getTrainingTheme());
        // Each enum field becomes a code plus its description, and both are null when the enum is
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
        vo.setSourceType(plan.getSourceType() != null ? plan.getSourceType().getCode() : null);
        vo.setSourceTypeName(plan.getSourceType() != null ? plan.getSourceType().getDesc() : null);
        vo.setSourceDemandId(plan.getSourceDemandId());
        vo.setCreatorId(plan.getCreatorId());
        vo.setCreateTime(plan.getCreateTime());
        vo.setUpdateTime(plan.getUpdateTime());

        // 关联查询名称
        if (plan.getExecuteDepartmentId() != null) {
            // Each related name costs a separate select, up to four per plan, so a page of 10
            // plans can issue 40 extra queries. A referenced row that no longer exists leaves its
            // name null instead of failing.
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

        // 来源需求关联标题
        if (plan.getSourceDemandId() != null) {
            // createAnnualPlan never sets sourceDemandId, so manual plans leave this title null.
            TrainingDemand demand = trainingDemandMapper.selectById(plan.getSourceDemandId());
            if (demand != null) {
                vo.setSourceDemandTitle(demand.getTitle());
            }
        }

        return vo;
    }
}
