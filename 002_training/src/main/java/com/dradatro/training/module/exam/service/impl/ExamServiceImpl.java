/*
 * Manages exams: paged and single views, creation, update and deletion with their targets, a
 * per-user list of open exams, an eligibility check, and a scheduled status refresh. Create and
 * update follow the same path: validate, derive maxAttempts and a time-based status, save the
 * exam, then write ExamTarget rows. Status comes from calculateExamStatus at each save and every
 * second from refreshExamStatus. listMyExams and canTakeExam read that stored status. convertToVO
 * runs several extra lookups per exam, covering paper, department, creator, targets and record
 * counts.
 */
package com.dradatro.training.module.exam.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.ExamRecordStatus;
import com.dradatro.training.common.enums.ExamStatus;
import com.dradatro.training.common.enums.TargetType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.exam.dto.ExamDTO;
import com.dradatro.training.module.exam.dto.ExamQueryDTO;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.ExamRecord;
import com.dradatro.training.module.exam.entity.ExamTarget;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.ExamRecordMapper;
import com.dradatro.training.module.exam.mapper.ExamTargetMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.service.ExamService;
import com.dradatro.training.module.exam.vo.ExamVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.GroupMapper;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 考试服务实现
 */
@Service
@RequiredArgsConstructor
public class ExamServiceImpl extends ServiceImpl<ExamMapper, Exam> implements ExamService {

    /**
     * Rows linking an exam to a USER, DEPARTMENT or GROUP id. Every read path re-queries them by
     * exam id; none are cached here.
     */
    private final ExamTargetMapper examTargetMapper;
    /**
     * Exam records drive the delete guard, attempt counts, highest score and the submit and pass
     * counts built in convertToVO.
     */
    private final ExamRecordMapper examRecordMapper;
    private final PaperMapper paperMapper;
    private final DepartmentMapper departmentMapper;
    private final GroupMapper groupMapper;
    private final UserMapper userMapper;

    @Override
    public PageResult<ExamVO> pageExams(ExamQueryDTO queryDTO) {
        // Page number and size come from the query DTO itself.
        Page<Exam> page = queryDTO.toPage();

        LambdaQueryWrapper<Exam> queryWrapper = new LambdaQueryWrapper<>();

        // A blank or whitespace-only keyword adds no condition. Otherwise MyBatis-Plus like wraps
        // the keyword in % on both sides, so it matches anywhere in the title.
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            queryWrapper.like(Exam::getTitle, queryDTO.getKeyword());
        }
        if (queryDTO.getDepartmentId() != null) {
            queryWrapper.eq(Exam::getDepartmentId, queryDTO.getDepartmentId());
        }
        // valueOf needs the exact, case-sensitive constant name. A value such as "in_progress"
        // throws IllegalArgumentException rather than being ignored.
        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            queryWrapper.eq(Exam::getStatus, ExamStatus.valueOf(queryDTO.getStatus()));
        }

        // Newest exams come first.
        queryWrapper.orderByDesc(Exam::getCreateTime);

        Page<Exam> result = page(page, queryWrapper);

        List<ExamVO> voList = new ArrayList<>();
        for (Exam exam : result.getRecords()) {
            // Targets are included, so each row on the page adds paper, department, creator,
            // target and two count queries.
            voList.add(convertToVO(exam, true));
        }

        return PageResult.of(result, voList);
    }

    @Override
    public ExamVO getExamDetail(Long id) {
        // A missing id is reported as EXAM_NOT_FOUND rather than returning null.
        Exam exam = getById(id);
        if (exam == null) {
            throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
        }
        return convertToVO(exam, true);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createExam(ExamDTO dto) {
        // 验证试卷存在
        Paper paper = paperMapper.selectById(dto.getPaperId());
        // The paper is checked before anything is written, so a bad paperId leaves no exam row
        // behind.
        if (paper == null) {
            throw new BusinessException(ResultCode.PAPER_NOT_FOUND);
        }

        // 确定部门ID
        UserContext userContext = UserContextHolder.getContext();
        Long departmentId;

        // Only the exact role string "ADMIN" may choose the department. For every other role,
        // dto.getDepartmentId() is ignored and the caller's own department is used.
        if ("ADMIN".equals(userContext.getRole())) {
            // 管理员使用传入的部门ID
            departmentId = dto.getDepartmentId();
            if (departmentId == null) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "管理员必须指定所属部门");
            }
        } else {
            // 普通用户自动使用当前用户的部门
            departmentId = userContext.getDepartmentId();
        }

        // 验证部门存在
        Department department = departmentMapper.selectById(departmentId);
        // This check covers both branches, so a non-admin whose stored department no longer exists
        // cannot create exams.
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 验证时间
        if (dto.getStartTime().isAfter(dto.getEndTime())) {
            // isAfter is strict, so equal start and end times are accepted and give an exam that
            // is open at that single instant.
            throw new BusinessException(ResultCode.BAD_REQUEST, "开始时间不能晚于结束时间");
        }

        // 计算最大尝试次数：次数 = 重考次数 + 1（重考次数为空时按 0 计）
        int maxAttempts = (dto.getRetryTimes() != null ? dto.getRetryTimes() : 0) + 1;

        Exam exam = new Exam();
        exam.setTitle(dto.getTitle());
        exam.setDescription(dto.getDescription());
        exam.setPaperId(dto.getPaperId());
        exam.setStartTime(dto.getStartTime());
        exam.setEndTime(dto.getEndTime());
        // For example, retryTimes 2 gives maxAttempts 3, and a null retryTimes gives 1.
        exam.setMaxAttempts(maxAttempts);
        exam.setDepartmentId(departmentId);
        exam.setCreatorId(userContext.getUserId());
        // Status reflects the clock at save time. After that, refreshExamStatus keeps it current.
        exam.setStatus(calculateExamStatus(dto.getStartTime(), dto.getEndTime()));

        // The target rows below read exam.getId(), so they can only be written after this insert
        // has filled in the id.
        save(exam);

        // 保存考试目标
        if (dto.getParticipantIds() != null && !dto.getParticipantIds().isEmpty()) {
            // 按用户保存参与人员
            for (Long userId : dto.getParticipantIds()) {
                // When participantIds is non-empty, dto.getTargets() is ignored entirely. Each
                // listed id becomes one USER row, and a repeated id is inserted again.
                ExamTarget target = new ExamTarget();
                target.setExamId(exam.getId());
                target.setTargetType(TargetType.USER);
                target.setTargetId(userId);
                examTargetMapper.insert(target);
            }
        } else if (dto.getTargets() != null && !dto.getTargets().isEmpty()) {
            // 按目标保存
            for (ExamDTO.ExamTargetDTO targetDTO : dto.getTargets()) {
                ExamTarget target = new ExamTarget();
                target.setExamId(exam.getId());
                // An unknown target type name throws here. Because the method is transactional on
                // any exception, the exam and any targets already inserted roll back with it.
                target.setTargetType(TargetType.valueOf(targetDTO.getTargetType()));
                target.setTargetId(targetDTO.getTargetId());
                examTargetMapper.insert(target);
            }
        }

        // The generated id of the new exam is returned to the caller.
        return exam.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateExam(ExamDTO dto) {
        // Update needs an explicit id; it never falls back to creating an exam.
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "考试ID不能为空");
        }

        Exam exam = getById(dto.getId());
        if (exam == null) {
            throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
        }

        // 验证时间
        if (dto.getStartTime().isAfter(dto.getEndTime())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "开始时间不能晚于结束时间");
        }

        // 计算最大尝试次数：次数 = 重考次数 + 1（重考次数为空时按 0 计）
        int maxAttempts = (dto.getRetryTimes() != null ? dto.getRetryTimes() : 0) + 1;

        // Unlike createExam, the paperId is not checked against paperMapper here. departmentId and
        // creatorId keep their stored values.
        exam.setTitle(dto.getTitle());
        exam.setDescription(dto.getDescription());
        exam.setPaperId(dto.getPaperId());
        exam.setStartTime(dto.getStartTime());
        exam.setEndTime(dto.getEndTime());
        exam.setMaxAttempts(maxAttempts);
        // 每次编辑时根据新的时间重新计算状态
        exam.setStatus(calculateExamStatus(dto.getStartTime(), dto.getEndTime()));

        // Writes the modified fields of the loaded entity back by id.
        updateById(exam);

        // 更新考试目标
        LambdaQueryWrapper<ExamTarget> deleteWrapper = new LambdaQueryWrapper<>();
        deleteWrapper.eq(ExamTarget::getExamId, exam.getId());
        // Targets are replaced wholesale, not merged. If the DTO carries neither participantIds
        // nor targets, the exam ends with no targets and isUserTargeted returns false for every
        // user.
        examTargetMapper.delete(deleteWrapper);

        // The same precedence as in createExam applies: participant ids win over typed targets.
        if (dto.getParticipantIds() != null && !dto.getParticipantIds().isEmpty()) {
            // 按用户保存参与人员
            for (Long userId : dto.getParticipantIds()) {
                ExamTarget target = new ExamTarget();
                target.setExamId(exam.getId());
                target.setTargetType(TargetType.USER);
                target.setTargetId(userId);
                examTargetMapper.insert(target);
            }
        } else if (dto.getTargets() != null && !dto.getTargets().isEmpty()) {
            // 按目标保存
            for (ExamDTO.ExamTargetDTO targetDTO : dto.getTargets()) {
                ExamTarget target = new ExamTarget();
                target.setExamId(exam.getId());
                target.setTargetType(TargetType.valueOf(targetDTO.getTargetType()));
                target.setTargetId(targetDTO.getTargetId());
                examTargetMapper.insert(target);
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteExam(Long id) {
        Exam exam = getById(id);
        if (exam == null) {
            throw new BusinessException(ResultCode.EXAM_NOT_FOUND);
        }

        // 检查是否有考试记录
        LambdaQueryWrapper<ExamRecord> recordQuery = new LambdaQueryWrapper<>();
        recordQuery.eq(ExamRecord::getExamId, id);
        // Any record blocks deletion, whatever its status, including unsubmitted ones.
        if (examRecordMapper.selectCount(recordQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该考试已有考试记录，无法删除");
        }

        // 删除考试目标
        LambdaQueryWrapper<ExamTarget> targetQuery = new LambdaQueryWrapper<>();
        targetQuery.eq(ExamTarget::getExamId, id);
        // Targets are removed before the exam inside one transaction, so a failure leaves both in
        // place.
        examTargetMapper.delete(targetQuery);

        // 删除考试
        removeById(id);
    }

    @Override
    public List<ExamVO> listMyExams(Long userId) {
        // 获取用户信息
        User user = userMapper.selectById(userId);
        // An unknown user is an error here, whereas canTakeExam just answers false.
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // 查询进行中的考试
        LambdaQueryWrapper<Exam> examQuery = new LambdaQueryWrapper<>();
        // Filters on the stored status, so visibility follows the last refresh or save rather than
        // the live clock.
        examQuery.eq(Exam::getStatus, ExamStatus.IN_PROGRESS);
        // All in-progress exams are loaded and filtered in memory. Each one costs a target query,
        // and each match costs further queries.
        List<Exam> allExams = list(examQuery);

        // 过滤出用户可见的考试
        List<ExamVO> result = new ArrayList<>();
        for (Exam exam : allExams) {
            if (isUserTargeted(exam.getId(), user)) {
                // Targets are skipped for this view, so the VO's targets and totalCount stay
                // unset.
                ExamVO vo = convertToVO(exam, false);

                // 填充用户维度考试数据
                vo.setCurrentAttempts(getUserAttemptCount(exam.getId(), userId));
                // The highest score stays null when the user has no submitted record for the exam.
                vo.setHighestScore(getUserHighestScore(exam.getId(), userId));

                result.add(vo);
            }
        }

        return result;
    }

    @Override
    public boolean canTakeExam(Long examId, Long userId) {
        // Every failed check returns false instead of throwing, so callers only learn yes or no.
        Exam exam = getById(examId);
        if (exam == null) {
            return false;
        }

        // 检查考试状态
        if (exam.getStatus() != ExamStatus.IN_PROGRESS) {
            // Both the stored status and the clock window are checked. A time change between
            // refresh runs is still caught by the window test below.
            return false;
        }

        // 检查时间
        LocalDateTime now = LocalDateTime.now();
        // Both bounds are inclusive: a request at exactly startTime or endTime passes.
        if (now.isBefore(exam.getStartTime()) || now.isAfter(exam.getEndTime())) {
            return false;
        }

        // 检查用户是否被指定
        User user = userMapper.selectById(userId);
        // Targeting is evaluated against the user's current department and group, not the ones
        // they had when the exam was created.
        if (user == null || !isUserTargeted(examId, user)) {
            return false;
        }

        // 检查参与次数
        int attempts = getUserAttemptCount(examId, userId);
        // Only submitted records count. With maxAttempts 3, two submissions give true and three
        // give false; an unsubmitted record never uses up an attempt.
        return attempts < exam.getMaxAttempts();
    }

    /**
     * Returns true on the first matching target of any type. For example, with targets USER 7 and
     * DEPARTMENT 5, a user with id 9 in department 5 matches on the second row. A user whose
     * department or group is null cannot match that target type, because Long.equals(null) is
     * false.
     */
    private boolean isUserTargeted(Long examId, User user) {
        LambdaQueryWrapper<ExamTarget> targetQuery = new LambdaQueryWrapper<>();
        targetQuery.eq(ExamTarget::getExamId, examId);
        List<ExamTarget> targets = examTargetMapper.selectList(targetQuery);

        for (ExamTarget target : targets) {
            // Each case breaks to move on to the next target rather than ending the search.
            switch (target.getTargetType()) {
                case USER:
                    if (target.getTargetId().equals(user.getId())) {
                        return true;
                    }
                    break;
                case DEPARTMENT:
                    if (target.getTargetId().equals(user.getDepartmentId())) {
                        return true;
                    }
                    break;
                case GROUP:
                    if (target.getTargetId().equals(user.getGroupId())) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * 获取用户参加指定考试的已完成次数
     */
    private int getUserAttemptCount(Long examId, Long userId) {
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getUserId, userId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED);

        // selectCount returns a Long, narrowed here to int.
        return examRecordMapper.selectCount(query).intValue();
    }

    /**
     * 获取用户参加指定考试的最高成绩
     * @return 最高成绩，如果没有已完成的考试记录则返回 null
     */
    private Integer getUserHighestScore(Long examId, Long userId) {
        // Limited to one row sorted by score descending, so the first row is the best submitted
        // score. On ties, which record is chosen is left to the database.
        LambdaQueryWrapper<ExamRecord> query = new LambdaQueryWrapper<>();
        query.eq(ExamRecord::getExamId, examId)
             .eq(ExamRecord::getUserId, userId)
             .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
             .orderByDesc(ExamRecord::getScore)
             .last("LIMIT 1");

        ExamRecord record = examRecordMapper.selectOne(query);
        return record != null ? record.getScore() : null;
    }

    /**
     * 按当前时间刷新未结束考试的状态，使开始、结束时间一到即生效
     *
     * <p>执行频率：每秒执行一次</p>
     */
    @Scheduled(cron = "* * * * * ?")
    public void refreshExamStatus() {
        // Exams already ENDED are skipped, so only updateExam, which recomputes status from the
        // new times, can move an exam out of ENDED.
        for (Exam exam : list(new LambdaQueryWrapper<Exam>().ne(Exam::getStatus, ExamStatus.ENDED))) {
            ExamStatus status = calculateExamStatus(exam.getStartTime(), exam.getEndTime());
            if (status != exam.getStatus()) {
                // Only the status column is written, and only when it changed, so other fields
                // saved concurrently are not overwritten by this stale copy.
                update(new LambdaUpdateWrapper<Exam>().eq(Exam::getId, exam.getId()).set(Exam::getStatus, status));
            }
        }
    }

    /**
     * 根据当前时间计算考试状态
     */
    private ExamStatus calculateExamStatus(LocalDateTime startTime, LocalDateTime endTime) {
        // Both ends belong to IN_PROGRESS. For a 09:00–10:00 exam, 08:59 gives NOT_STARTED, 09:00
        // and 10:00 give IN_PROGRESS, and 10:00:01 gives ENDED.
        LocalDateTime now = LocalDateTime.now();
        if (now.isBefore(startTime)) {
            return ExamStatus.NOT_STARTED;
        } else if (now.isAfter(endTime)) {
            return ExamStatus.ENDED;
        } else {
            return ExamStatus.IN_PROGRESS;
        }
    }

    /**
     * Builds the view from the exam plus lookups. A paper, department or creator that cannot be
     * found simply leaves its display fields null.
     */
    private ExamVO convertToVO(Exam exam, boolean includeTargets) {
        ExamVO vo = new ExamVO();
        vo.setId(exam.getId());
        vo.setTitle(exam.getTitle());
        vo.setDescription(exam.getDescription());
        vo.setPaperId(exam.getPaperId());
        vo.setStartTime(exam.getStartTime());
        vo.setEndTime(exam.getEndTime());
        vo.setMaxAttempts(exam.getMaxAttempts());
        vo.setDepartmentId(exam.getDepartmentId());
        vo.setStatus(exam.getStatus().name());
        vo.setStatusName(getStatusName(exam.getStatus()));
        vo.setCreatorId(exam.getCreatorId());
        vo.setCreateTime(exam.getCreateTime());

        // 关联信息
        if (exam.getPaperId() != null) {
            Paper paper = paperMapper.selectById(exam.getPaperId());
            if (paper != null) {
                vo.setPaperTitle(paper.getTitle());
                vo.setPaperTotalScore(paper.getTotalScore());
                vo.setPaperDuration(paper.getDuration());
                vo.setPaperPassScore(paper.getPassScore());
            }
        }
        if (exam.getDepartmentId() != null) {
            Department department = departmentMapper.selectById(exam.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }
        if (exam.getCreatorId() != null) {
            User user = userMapper.selectById(exam.getCreatorId());
            if (user != null) {
                vo.setCreatorName(user.getRealName());
            }
        }

        // 目标列表
        if (includeTargets) {
            LambdaQueryWrapper<ExamTarget> targetQuery = new LambdaQueryWrapper<>();
            targetQuery.eq(ExamTarget::getExamId, exam.getId());
            List<ExamTarget> targets = examTargetMapper.selectList(targetQuery);

            List<ExamVO.ExamTargetVO> targetVOList = new ArrayList<>();
            for (ExamTarget target : targets) {
                ExamVO.ExamTargetVO targetVO = new ExamVO.ExamTargetVO();
                targetVO.setId(target.getId());
                targetVO.setTargetType(target.getTargetType().name());
                targetVO.setTargetTypeName(getTargetTypeName(target.getTargetType()));
                targetVO.setTargetId(target.getTargetId());
                targetVO.setTargetName(getTargetName(target.getTargetType(), target.getTargetId()));
                targetVOList.add(targetVO);
            }
            vo.setTargets(targetVOList);
            // totalCount is the number of target rows, not people: one DEPARTMENT target counts as
            // 1 however many users it covers.
            vo.setTotalCount(targets.size());
        }

        // 统计信息
        LambdaQueryWrapper<ExamRecord> submitQuery = new LambdaQueryWrapper<>();
        submitQuery.eq(ExamRecord::getExamId, exam.getId())
                  .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED);
        // Counts submitted records, not distinct users, so a user with two submissions adds 2.
        vo.setSubmitCount(examRecordMapper.selectCount(submitQuery).intValue());

        // 及格人数（需要根据试卷及格分数判断）
        LambdaQueryWrapper<ExamRecord> passQuery = new LambdaQueryWrapper<>();
        passQuery.eq(ExamRecord::getExamId, exam.getId())
               .eq(ExamRecord::getStatus, ExamRecordStatus.SUBMITTED)
               .ge(ExamRecord::getScore, vo.getPaperPassScore() != null ? vo.getPaperPassScore() : 0);
        vo.setPassCount(examRecordMapper.selectCount(passQuery).intValue());

        return vo;
    }

    /**
     * Display names for the status; the switch covers each ExamStatus constant with no default.
     */
    private String getStatusName(ExamStatus status) {
        return switch (status) {
            case NOT_STARTED -> "未开始";
            case IN_PROGRESS -> "进行中";
            case ENDED -> "已结束";
        };
    }

    private String getTargetTypeName(TargetType type) {
        return switch (type) {
            case USER -> "个人";
            case DEPARTMENT -> "部门";
            case GROUP -> "小组";
        };
    }

    /**
     * A target whose user, department or group no longer exists gets an empty name rather than
     * null.
     */
    private String getTargetName(TargetType type, Long targetId) {
        return switch (type) {
            case USER -> {
                User user = userMapper.selectById(targetId);
                yield user != null ? user.getRealName() : "";
            }
            case DEPARTMENT -> {
                Department dept = departmentMapper.selectById(targetId);
                yield dept != null ? dept.getName() : "";
            }
            case GROUP -> {
                Group group = groupMapper.selectById(targetId);
                yield group != null ? group.getName() : "";
            }
        };
    }
}
