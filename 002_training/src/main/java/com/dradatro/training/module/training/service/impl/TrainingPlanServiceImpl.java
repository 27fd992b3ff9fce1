/*
 * Manages training plans and their three child relations (knowledge items, exams and targets) on
 * top of the MyBatis-Plus base service, which owns the TrainingPlan table. Admin-facing calls
 * page, show, create, update and delete plans, and move a plan's status from NOT_STARTED to
 * IN_PROGRESS to ENDED. Each write saves or loads the plan row first and then rewrites the child
 * rows keyed by its id, all within one transaction. Learner-facing calls keep only plans whose
 * targets match the user's department, group or id, and build progress views from
 * PlanProgressService counts and submitted, passed exam records.
 */
package com.dradatro.training.module.training.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.PlanStatus;
import com.dradatro.training.common.enums.TargetType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.GroupMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.dto.TrainingPlanDTO;
import com.dradatro.training.module.training.dto.TrainingPlanQueryDTO;
import com.dradatro.training.module.training.entity.PlanExam;
import com.dradatro.training.module.training.entity.PlanKnowledge;
import com.dradatro.training.module.training.entity.PlanTarget;
import com.dradatro.training.module.training.entity.TrainingPlan;
import com.dradatro.training.module.training.mapper.PlanExamMapper;
import com.dradatro.training.module.training.mapper.PlanKnowledgeMapper;
import com.dradatro.training.module.training.mapper.PlanTargetMapper;
import com.dradatro.training.module.training.mapper.TrainingPlanMapper;
import com.dradatro.training.module.training.service.PlanProgressService;
import com.dradatro.training.module.training.service.TrainingPlanService;
import com.dradatro.training.module.training.vo.MyPlanVO;
import com.dradatro.training.module.training.vo.TrainingPlanVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 培训计划服务实现类
 */
@RequiredArgsConstructor
@Service
public class TrainingPlanServiceImpl extends ServiceImpl<TrainingPlanMapper, TrainingPlan> implements TrainingPlanService {

    /**
     * Child-table mappers for the three plan relations; every query on them filters by planId, and
     * the create, update and delete paths write to them.
     */
    private final PlanKnowledgeMapper planKnowledgeMapper;
    private final PlanExamMapper planExamMapper;
    private final PlanTargetMapper planTargetMapper;
    /**
     * Supplies the learned-knowledge count and the per-item learned flag used when building a
     * learner's progress view.
     */
    private final PlanProgressService planProgressService;
    /**
     * Lookup mappers used to check that referenced rows exist and to resolve display names and
     * titles for view objects.
     */
    private final DepartmentMapper departmentMapper;
    private final GroupMapper groupMapper;
    private final UserMapper userMapper;
    private final KnowledgeMapper knowledgeMapper;
    private final ExamMapper examMapper;
    private final ExamRecordMapper examRecordMapper;

    @Override
    public PageResult<TrainingPlanVO> pagePlans(TrainingPlanQueryDTO queryDTO) {
        // Page number and size come from the query DTO; the base service's page() fills in the
        // records and the total for this Page.
        Page<TrainingPlan> page = queryDTO.toPage();

        LambdaQueryWrapper<TrainingPlan> queryWrapper = new LambdaQueryWrapper<>();

        // Each filter is added only when its input is present, so an empty query returns all
        // plans.
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            // like() matches the keyword anywhere in the title, not just at its start.
            queryWrapper.like(TrainingPlan::getTitle, queryDTO.getKeyword());
        }

        if (queryDTO.getDepartmentId() != null) {
            queryWrapper.eq(TrainingPlan::getDepartmentId, queryDTO.getDepartmentId());
        }

        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            // The status string must exactly match a PlanStatus constant name such as NOT_STARTED;
            // any other text makes valueOf throw IllegalArgumentException before the query runs.
            queryWrapper.eq(TrainingPlan::getStatus, PlanStatus.valueOf(queryDTO.getStatus()));
        }

        // Newest plans come first.
        queryWrapper.orderByDesc(BaseEntity::getCreateTime);

        Page<TrainingPlan> result = page(page, queryWrapper);

        List<TrainingPlanVO> voList = new ArrayList<>();
        for (TrainingPlan plan : result.getRecords()) {
            // The list view passes false, so each row gets only the scalar fields, names and three
            // counts, not the relation lists; each row still costs several lookups.
            voList.add(convertToVO(plan, false));
        }

        // Pairs the page's paging data with the converted view list, which holds the same number
        // of records in the same order.
        return PageResult.of(result, voList);
    }

    @Override
    public TrainingPlanVO getPlanDetail(Long id) {
        // The detail view passes true to convertToVO, adding the sorted knowledge, exam and target
        // lists.
        TrainingPlan plan = getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训计划不存在");
        }

        return convertToVO(plan, true);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createPlan(TrainingPlanDTO dto) {
        // 获取当前用户上下文
        UserContext userContext = UserContextHolder.getContext();

        // 确定使用的部门ID：
        // 1. 管理员（ADMIN）可以自主指定所属部门
        // 2. 其他角色自动使用自己的部门
        Long departmentId;
        // The role must be the exact, case-sensitive string "ADMIN"; any other role ignores
        // dto.getDepartmentId() and uses the caller's own department.
        if ("ADMIN".equals(userContext.getRole())) {
            // 管理员可以指定任意部门
            departmentId = dto.getDepartmentId();
            if (departmentId == null) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "管理员必须指定所属部门");
            }
        } else {
            // 其他角色使用自己的部门
            departmentId = userContext.getDepartmentId();
        }

        // 验证部门是否存在
        Department department = departmentMapper.selectById(departmentId);
        // Both branches meet here, so a non-admin whose context department has no row is also
        // refused with DATA_NOT_FOUND.
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 验证日期
        if (dto.getStartDate().isAfter(dto.getEndDate())) {
            // Equal start and end dates pass; only a start after the end is refused.
            throw new BusinessException(ResultCode.BAD_REQUEST, "开始日期不能晚于结束日期");
        }

        // 创建计划
        TrainingPlan plan = new TrainingPlan();
        plan.setTitle(dto.getTitle());
        plan.setDescription(dto.getDescription());
        plan.setStartDate(dto.getStartDate());
        plan.setEndDate(dto.getEndDate());
        plan.setDepartmentId(departmentId);
        // New plans always start as NOT_STARTED, whatever the DTO holds; only publishPlan moves
        // them on.
        plan.setStatus(PlanStatus.NOT_STARTED);
        plan.setCreatorId(UserContextHolder.getContext().getUserId());

        // The plan must be saved first, because the insert fills in the generated id that the
        // three relation writers below use as planId.
        save(plan);

        // 保存计划知识关联
        savePlanKnowledge(plan.getId(), dto.getKnowledgeList());

        // 保存计划考试关联
        savePlanExams(plan.getId(), dto.getExamList());

        // 保存计划对象关联
        savePlanTargets(plan.getId(), dto.getTargets());

        // If any relation writer throws, for example on an unknown knowledge or exam id, the
        // transaction rolls back and the plan row is not kept.
        return plan.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updatePlan(TrainingPlanDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "计划ID不能为空");
        }

        // The status and creator are never touched on update; only title, description, dates and
        // possibly the department change.
        TrainingPlan plan = getById(dto.getId());
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训计划不存在");
        }

        // 验证日期
        if (dto.getStartDate().isAfter(dto.getEndDate())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "开始日期不能晚于结束日期");
        }

        // 确定使用的部门ID：
        // 1. 管理员（ADMIN）可以重新指定所属部门
        // 2. 其他角色保持计划原有部门
        Long departmentId = plan.getDepartmentId();
        UserContext userContext = UserContextHolder.getContext();
        // A non-admin, or an admin sending no departmentId, keeps the plan's stored department;
        // the new department is checked only when it will really be used.
        if ("ADMIN".equals(userContext.getRole()) && dto.getDepartmentId() != null) {
            Department department = departmentMapper.selectById(dto.getDepartmentId());
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
            departmentId = dto.getDepartmentId();
        }

        // 更新计划
        plan.setTitle(dto.getTitle());
        plan.setDescription(dto.getDescription());
        plan.setStartDate(dto.getStartDate());
        plan.setEndDate(dto.getEndDate());
        plan.setDepartmentId(departmentId);

        // The plan row is updated before the relation rows are rewritten; all of it is in one
        // transaction, so a bad knowledge or exam id also undoes the field changes.
        updateById(plan);

        // 更新关联数据（先删后插）
        if (dto.getKnowledgeList() != null) {
            planKnowledgeMapper.delete(new LambdaQueryWrapper<PlanKnowledge>()
                    .eq(PlanKnowledge::getPlanId, plan.getId()));
            savePlanKnowledge(plan.getId(), dto.getKnowledgeList());
        }

        if (dto.getExamList() != null) {
            planExamMapper.delete(new LambdaQueryWrapper<PlanExam>()
                    .eq(PlanExam::getPlanId, plan.getId()));
            savePlanExams(plan.getId(), dto.getExamList());
        }

        if (dto.getTargets() != null) {
            planTargetMapper.delete(new LambdaQueryWrapper<PlanTarget>()
                    .eq(PlanTarget::getPlanId, plan.getId()));
            savePlanTargets(plan.getId(), dto.getTargets());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deletePlan(Long id) {
        // The lookup makes a missing id fail with DATA_NOT_FOUND instead of silently deleting
        // nothing.
        TrainingPlan plan = getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训计划不存在");
        }

        // 删除关联数据
        planKnowledgeMapper.delete(new LambdaQueryWrapper<PlanKnowledge>()
                .eq(PlanKnowledge::getPlanId, id));
        // Child rows are removed before the plan itself; within the transaction a failure at any
        // step restores them all.
        planExamMapper.delete(new LambdaQueryWrapper<PlanExam>()
                .eq(PlanExam::getPlanId, id));
        planTargetMapper.delete(new LambdaQueryWrapper<PlanTarget>()
                .eq(PlanTarget::getPlanId, id));

        removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publishPlan(Long id) {
        TrainingPlan plan = getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训计划不存在");
        }

        // Publishing is allowed only from NOT_STARTED, so a plan cannot be published twice or
        // reopened after ending.
        if (plan.getStatus() != PlanStatus.NOT_STARTED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "只有未开始的计划才能发布");
        }

        plan.setStatus(PlanStatus.IN_PROGRESS);
        updateById(plan);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void endPlan(Long id) {
        TrainingPlan plan = getById(id);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训计划不存在");
        }

        // Ending is allowed only from IN_PROGRESS, so a plan that was never published cannot jump
        // straight to ENDED.
        if (plan.getStatus() != PlanStatus.IN_PROGRESS) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "只有进行中的计划才能结束");
        }

        plan.setStatus(PlanStatus.ENDED);
        updateById(plan);
    }

    @Override
    public List<MyPlanVO> listMyPlans(Long userId) {
        // A missing user fails with USER_NOT_FOUND before any plans are read.
        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // 查询用户所在部门/小组/个人的进行中培训计划
        LambdaQueryWrapper<TrainingPlan> planQuery = new LambdaQueryWrapper<>();
        planQuery.eq(TrainingPlan::getStatus, PlanStatus.IN_PROGRESS);

        // Every IN_PROGRESS plan is loaded and then filtered in memory, with one target query per
        // plan; NOT_STARTED and ENDED plans never appear in this list.
        List<TrainingPlan> allPlans = list(planQuery);

        List<MyPlanVO> result = new ArrayList<>();
        for (TrainingPlan plan : allPlans) {
            // 检查用户是否在目标对象中
            if (isUserTargeted(plan.getId(), user)) {
                // The list view passes false, so per-knowledge progress is left out; the counts,
                // exam progress and percent are still filled.
                result.add(convertToMyPlanVO(plan, userId, false));
            }
        }

        return result;
    }

    @Override
    public MyPlanVO getMyPlanDetail(Long planId, Long userId) {
        // Unlike listMyPlans, this does not check status, so a targeted user can open a plan that
        // is NOT_STARTED or ENDED.
        TrainingPlan plan = getById(planId);
        if (plan == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "培训计划不存在");
        }

        User user = userMapper.selectById(userId);
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // 检查用户是否在目标对象中
        if (!isUserTargeted(planId, user)) {
            // Refuses users who match none of the plan's targets; a plan with no target rows is
            // therefore closed to everyone here.
            throw new BusinessException(ResultCode.FORBIDDEN, "您不在该培训计划的培训对象中");
        }

        // true adds the per-knowledge learned list on top of the summary fields.
        return convertToMyPlanVO(plan, userId, true);
    }

    /**
     * 保存计划知识关联
     */
    private void savePlanKnowledge(Long planId, List<TrainingPlanDTO.PlanKnowledgeDTO> knowledgeList) {
        // A null or empty list inserts nothing; on update, a null list never reaches here, while
        // an empty one leaves the relation empty after the delete.
        if (knowledgeList == null || knowledgeList.isEmpty()) {
            return;
        }

        // The counter advances only when an item has no explicit order. For items with orders
        // null, 5 and null, the saved orders are 1, 5 and 2.
        int sortOrder = 1;
        for (TrainingPlanDTO.PlanKnowledgeDTO dto : knowledgeList) {
            // 验证知识是否存在
            Knowledge knowledge = knowledgeMapper.selectById(dto.getKnowledgeId());
            // The first unknown knowledge id throws and stops the loop, and the transaction of the
            // calling write undoes any rows already inserted.
            if (knowledge == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "知识不存在: " + dto.getKnowledgeId());
            }

            PlanKnowledge pk = new PlanKnowledge();
            pk.setPlanId(planId);
            pk.setKnowledgeId(dto.getKnowledgeId());
            // A missing required flag defaults to true, so items are mandatory unless marked
            // otherwise.
            pk.setRequired(dto.getRequired() != null ? dto.getRequired() : true);
            pk.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : sortOrder++);
            planKnowledgeMapper.insert(pk);
        }
    }

    /**
     * 保存计划考试关联
     */
    private void savePlanExams(Long planId, List<TrainingPlanDTO.PlanExamDTO> examList) {
        // Same rules as the knowledge list: null or empty inserts nothing, and missing required
        // flags default to true.
        if (examList == null || examList.isEmpty()) {
            return;
        }

        // The counter works as in savePlanKnowledge, so explicit orders are kept and only
        // unordered exams take 1, 2, 3 in turn.
        int sortOrder = 1;
        for (TrainingPlanDTO.PlanExamDTO dto : examList) {
            // 验证考试是否存在
            Exam exam = examMapper.selectById(dto.getExamId());
            if (exam == null) {
                // An unknown exam id fails with EXAM_NOT_FOUND, which rolls back the whole create
                // or update.
                throw new BusinessException(ResultCode.EXAM_NOT_FOUND, "考试不存在: " + dto.getExamId());
            }

            PlanExam pe = new PlanExam();
            pe.setPlanId(planId);
            pe.setExamId(dto.getExamId());
            pe.setRequired(dto.getRequired() != null ? dto.getRequired() : true);
            pe.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : sortOrder++);
            planExamMapper.insert(pe);
        }
    }

    /**
     * 保存计划对象关联
     */
    private void savePlanTargets(Long planId, List<TrainingPlanDTO.PlanTargetDTO> targets) {
        if (targets == null || targets.isEmpty()) {
            return;
        }

        // Targets are not checked for existence and duplicates are not merged; every entry becomes
        // its own row.
        for (TrainingPlanDTO.PlanTargetDTO dto : targets) {
            PlanTarget target = new PlanTarget();
            target.setPlanId(planId);
            // The type string must match a TargetType constant name exactly, or valueOf throws
            // IllegalArgumentException and the write rolls back.
            target.setTargetType(TargetType.valueOf(dto.getTargetType()));
            target.setTargetId(dto.getTargetId());
            planTargetMapper.insert(target);
        }
    }

    /**
     * 检查用户是否在计划的培训对象中
     */
    private boolean isUserTargeted(Long planId, User user) {
        // Targets are ORed: one match among DEPARTMENT, GROUP or USER rows is enough, and the loop
        // stops at the first hit.
        LambdaQueryWrapper<PlanTarget> targetQuery = new LambdaQueryWrapper<>();
        targetQuery.eq(PlanTarget::getPlanId, planId);
        List<PlanTarget> targets = planTargetMapper.selectList(targetQuery);

        for (PlanTarget target : targets) {
            switch (target.getTargetType()) {
                case DEPARTMENT:
                    // The comparison is Long.equals on the stored target id, so a user whose
                    // department or group is null never matches that kind of target.
                    if (target.getTargetId().equals(user.getDepartmentId())) {
                        return true;
                    }
                    break;
                case GROUP:
                    if (target.getTargetId().equals(user.getGroupId())) {
                        return true;
                    }
                    break;
                case USER:
                    if (target.getTargetId().equals(user.getId())) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * 转换为VO
     */
    private TrainingPlanVO convertToVO(TrainingPlan plan, boolean includeDetails) {
        TrainingPlanVO vo = new TrainingPlanVO();
        vo.setId(plan.getId());
        vo.setTitle(plan.getTitle());
        vo.setDescription(plan.getDescription());
        vo.setStartDate(plan.getStartDate());
        vo.setEndDate(plan.getEndDate());
        vo.setDepartmentId(plan.getDepartmentId());
        // name() gives the constant used in status filters, while getDesc() gives the display
        // label.
        vo.setStatus(plan.getStatus().name());
        vo.setStatusName(plan.getStatus().getDesc());
        vo.setCreatorId(plan.getCreatorId());
        vo.setCreateTime(plan.getCreateTime());

        // 查询所属部门名称
        if (plan.getDepartmentId() != null) {
            Department department = departmentMapper.selectById(plan.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }

        // 查询创建人姓名
        if (plan.getCreatorId() != null) {
            User user = userMapper.selectById(plan.getCreatorId());
            if (user != null) {
                vo.setCreatorName(user.getRealName());
            }
        }

        // 查询统计信息
        Long knowledgeCount = planKnowledgeMapper.selectCount(new LambdaQueryWrapper<PlanKnowledge>()
                .eq(PlanKnowledge::getPlanId, plan.getId()));
        // selectCount yields a Long, narrowed to int; a null result is shown as 0.
        vo.setKnowledgeCount(knowledgeCount != null ? knowledgeCount.intValue() : 0);

        // This counts target rows for the plan, not resolved users: a single DEPARTMENT target
        // counts as 1 however many people it covers.
        Long participantCount = planTargetMapper.selectCount(new LambdaQueryWrapper<PlanTarget>()
                .eq(PlanTarget::getPlanId, plan.getId()));
        vo.setParticipantCount(participantCount != null ? participantCount.intValue() : 0);

        // 查询考试数量统计
        Long examCount = planExamMapper.selectCount(new LambdaQueryWrapper<PlanExam>()
                .eq(PlanExam::getPlanId, plan.getId()));
        vo.setExamCount(examCount != null ? examCount.intValue() : 0);

        // 详细信息（用于详情页）
        if (includeDetails) {
            // 知识关联列表
            List<PlanKnowledge> planKnowledgeList = planKnowledgeMapper.selectList(
                    new LambdaQueryWrapper<PlanKnowledge>()
                            .eq(PlanKnowledge::getPlanId, plan.getId())
                            .orderByAsc(PlanKnowledge::getSortOrder));

            List<TrainingPlanVO.PlanKnowledgeVO> knowledgeVOList = new ArrayList<>();
            for (PlanKnowledge pk : planKnowledgeList) {
                TrainingPlanVO.PlanKnowledgeVO pkVO = new TrainingPlanVO.PlanKnowledgeVO();
                pkVO.setId(pk.getId());
                pkVO.setKnowledgeId(pk.getKnowledgeId());
                pkVO.setRequired(pk.getRequired());
                pkVO.setSortOrder(pk.getSortOrder());

                // A relation whose knowledge row is gone is still listed, with its knowledge field
                // left null.
                Knowledge knowledge = knowledgeMapper.selectById(pk.getKnowledgeId());
                if (knowledge != null) {
                    KnowledgeVO kvo = new KnowledgeVO();
                    kvo.setId(knowledge.getId());
                    kvo.setTitle(knowledge.getTitle());
                    // A knowledge row with a null type would throw here; the code expects every
                    // stored knowledge row to have a type.
                    kvo.setType(knowledge.getType().name());
                    kvo.setTypeName(knowledge.getType().getDesc());
                    pkVO.setKnowledge(kvo);
                }

                knowledgeVOList.add(pkVO);
            }
            vo.setKnowledgeList(knowledgeVOList);

            // 考试关联列表
            List<PlanExam> planExamList = planExamMapper.selectList(
                    new LambdaQueryWrapper<PlanExam>()
                            .eq(PlanExam::getPlanId, plan.getId())
                            .orderByAsc(PlanExam::getSortOrder));

            List<TrainingPlanVO.PlanExamVO> examVOList = new ArrayList<>();
            for (PlanExam pe : planExamList) {
                TrainingPlanVO.PlanExamVO peVO = new TrainingPlanVO.PlanExamVO();
                peVO.setId(pe.getId());
                peVO.setExamId(pe.getExamId());
                peVO.setRequired(pe.getRequired());
                peVO.setSortOrder(pe.getSortOrder());

                // The exam title is optional in the same way; a deleted exam leaves examTitle
                // null.
                Exam exam = examMapper.selectById(pe.getExamId());
                if (exam != null) {
                    peVO.setExamTitle(exam.getTitle());
                }

                examVOList.add(peVO);
            }
            vo.setExamList(examVOList);

            // 培训对象列表
            List<PlanTarget> planTargets = planTargetMapper.selectList(
                    new LambdaQueryWrapper<PlanTarget>()
                            .eq(PlanTarget::getPlanId, plan.getId()));

            List<TrainingPlanVO.PlanTargetVO> targetVOList = new ArrayList<>();
            for (PlanTarget target : planTargets) {
                TrainingPlanVO.PlanTargetVO targetVO = new TrainingPlanVO.PlanTargetVO();
                targetVO.setId(target.getId());
                targetVO.setTargetType(target.getTargetType().name());
                targetVO.setTargetTypeName(target.getTargetType().getDesc());
                targetVO.setTargetId(target.getTargetId());

                // 查询目标名称
                targetVO.setTargetName(getTargetName(target.getTargetType(), target.getTargetId()));
                targetVOList.add(targetVO);
            }
            vo.setTargets(targetVOList);
        }

        return vo;
    }

    /**
     * 转换为MyPlanVO
     */
    private MyPlanVO convertToMyPlanVO(TrainingPlan plan, Long userId, boolean includeKnowledgeProgress) {
        MyPlanVO vo = new MyPlanVO();
        vo.setPlanId(plan.getId());
        vo.setPlanTitle(plan.getTitle());
        vo.setPlanDescription(plan.getDescription());
        vo.setStartDate(plan.getStartDate());
        vo.setEndDate(plan.getEndDate());
        vo.setStatus(plan.getStatus().name());
        vo.setStatusName(plan.getStatus().getDesc());

        // 计算进度
        Long totalKnowledge = planKnowledgeMapper.selectCount(new LambdaQueryWrapper<PlanKnowledge>()
                .eq(PlanKnowledge::getPlanId, plan.getId()));
        // Total knowledge counts every relation row, required or not, and is the base of the
        // progress percent.
        vo.setTotalKnowledge(totalKnowledge != null ? totalKnowledge.intValue() : 0);

        // The learned count comes wholly from PlanProgressService; this class does not check it
        // against the plan's knowledge list.
        Integer learnedKnowledge = planProgressService.getLearnedCount(plan.getId(), userId);
        vo.setLearnedKnowledge(learnedKnowledge);

        // 计算考试进度（动态从考试记录查询）
        List<PlanExam> planExamList = planExamMapper.selectList(
                new LambdaQueryWrapper<PlanExam>()
                        .eq(PlanExam::getPlanId, plan.getId())
                        .orderByAsc(PlanExam::getSortOrder));

        // 设置考试总数
        vo.setTotalExam(planExamList.size());

        // 动态统计已通过考试数（遍历查询考试记录）
        int passedExamCount = 0;
        List<MyPlanVO.ExamProgressVO> examProgressList = new ArrayList<>();

        for (PlanExam pe : planExamList) {
            MyPlanVO.ExamProgressVO epVO = new MyPlanVO.ExamProgressVO();
            epVO.setExamId(pe.getExamId());
            epVO.setRequired(pe.getRequired());

            // 检查该考试是否通过（动态查询考试记录）
            boolean passed = hasPassedExam(pe.getExamId(), userId);
            epVO.setPassed(passed);

            if (passed) {
                // Every passed exam counts, required or optional, so passedExam can reach
                // totalExam without any mandatory distinction.
                passedExamCount++;
            }

            // 获取考试标题
            Exam exam = examMapper.selectById(pe.getExamId());
            if (exam != null) {
                epVO.setExamTitle(exam.getTitle());
            }

            examProgressList.add(epVO);
        }

        vo.setPassedExam(passedExamCount);
        vo.setExamProgress(examProgressList);

        // 计算进度百分比
        if (vo.getTotalKnowledge() > 0) {
            vo.setProgressPercent((int) Math.round(learnedKnowledge * 100.0 / vo.getTotalKnowledge()));
        } else {
            vo.setProgressPercent(0);
        }

        // 知识进度详情
        if (includeKnowledgeProgress) {
            // This second query, sorted by sortOrder, fills only the detail view; listMyPlans
            // skips it.
            List<PlanKnowledge> planKnowledgeList = planKnowledgeMapper.selectList(
                    new LambdaQueryWrapper<PlanKnowledge>()
                            .eq(PlanKnowledge::getPlanId, plan.getId())
                            .orderByAsc(PlanKnowledge::getSortOrder));

            List<MyPlanVO.KnowledgeProgressVO> progressList = new ArrayList<>();
            for (PlanKnowledge pk : planKnowledgeList) {
                MyPlanVO.KnowledgeProgressVO kpVO = new MyPlanVO.KnowledgeProgressVO();
                kpVO.setKnowledgeId(pk.getKnowledgeId());
                kpVO.setRequired(pk.getRequired());
                // One progress query per knowledge item, for this plan and user.
                kpVO.setLearned(planProgressService.hasLearned(plan.getId(), pk.getKnowledgeId(), userId));

                Knowledge knowledge = knowledgeMapper.selectById(pk.getKnowledgeId());
                if (knowledge != null) {
                    kpVO.setKnowledgeTitle(knowledge.getTitle());
                    kpVO.setKnowledgeType(knowledge.getType().name());
                }

                progressList.add(kpVO);
            }

            vo.setKnowledgeProgress(progressList);
        }

        return vo;
    }

    /**
     * 检查用户是否已通过指定考试
     * 动态查询考试记录：已提交且 passed=true（已通过）
     */
    private boolean hasPassedExam(Long examId, Long userId) {
        // 查询考试信息
        Exam exam = examMapper.selectById(examId);
        // An exam whose row is gone counts as not passed, even if matching records exist.
        if (exam == null) {
            return false;
        }

        // 查询是否有已提交且已通过的考试记录
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        // Only records that are SUBMITTED and marked passed count; several passing attempts still
        // give a single true, since only count > 0 matters.
        query.eq(ExamRecord::getExamId, examId)
                .eq(ExamRecord::getUserId, userId)
                .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
                .eq(ExamRecord::getPassed, true); // 已通过

        Long count = examRecordMapper.selectCount(query);
        return count != null && count > 0;
    }

    /**
     * 获取目标名称
     */
    private String getTargetName(TargetType type, Long targetId) {
        // A switch expression over the enum, so it must cover every TargetType constant; a missing
        // department, group or user row yields an empty name rather than null.
        return switch (type) {
            case DEPARTMENT -> {
                Department dept = departmentMapper.selectById(targetId);
                yield dept != null ? dept.getName() : "";
            }
            case GROUP -> {
                Group group = groupMapper.selectById(targetId);
                yield group != null ? group.getName() : "";
            }
            case USER -> {
                User user = userMapper.selectById(targetId);
                yield user != null ? user.getRealName() : "";
            }
        };
    }

}
