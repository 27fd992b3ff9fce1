/*
 * Manages exam papers: paged and detailed lookups, manual and random creation, editing, deletion,
 * and status moves from draft to published to offline. Each paper row is paired with PaperQuestion
 * link rows that carry a per-question score and sort order, keyed by the paper id. Every write
 * method runs in one transaction, so the paper and its links commit or roll back together.
 * createAutoPaper draws questions of each type through getRandomQuestions. Every read path builds
 * its view through convertToVO, which runs extra lookups per paper and can also load full question
 * details.
 */
package com.dradatro.training.module.exam.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.exam.dto.AutoPaperDTO;
import com.dradatro.training.module.exam.dto.PaperDTO;
import com.dradatro.training.module.exam.dto.PaperQueryDTO;
import com.dradatro.training.module.exam.entity.Exam;
import com.dradatro.training.module.exam.entity.Paper;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.mapper.ExamMapper;
import com.dradatro.training.module.exam.mapper.PaperMapper;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.PaperService;
import com.dradatro.training.module.exam.service.QuestionService;
import com.dradatro.training.module.exam.vo.PaperVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 试卷服务实现
 */
@Service
@RequiredArgsConstructor
public class PaperServiceImpl extends ServiceImpl<PaperMapper, Paper> implements PaperService {

    /**
     * Mapper for the link table; creation, update, deletion, the publish check and view conversion
     * all reach the links through it by paper id.
     */
    private final PaperQuestionMapper paperQuestionMapper;
    private final QuestionMapper questionMapper;
    /**
     * Used only to load full question details when a paper view includes questions.
     */
    private final QuestionService questionService;
    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;
    /**
     * Used only to refuse deleting a paper that an exam row still points to.
     */
    private final ExamMapper examMapper;

    @Override
    public PageResult<PaperVO> pagePapers(PaperQueryDTO queryDTO) {
        // Filters are added only for a non-blank keyword or status and a non-null department, so
        // an empty query pages over all papers, newest first.
        Page<Paper> page = queryDTO.toPage();

        LambdaQueryWrapper<Paper> wrapper = new LambdaQueryWrapper<>();
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            wrapper.like(Paper::getTitle, queryDTO.getKeyword());
        }
        if (queryDTO.getDepartmentId() != null) {
            wrapper.eq(Paper::getDepartmentId, queryDTO.getDepartmentId());
        }
        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            // The status text must match a ContentStatus constant name exactly, such as
            // "PUBLISHED"; any other text makes Enum.valueOf throw IllegalArgumentException before
            // a query runs.
            wrapper.eq(Paper::getStatus, ContentStatus.valueOf(queryDTO.getStatus()));
        }
        wrapper.orderByDesc(Paper::getCreateTime);

        Page<Paper> result = page(page, wrapper);

        List<PaperVO> voList = new ArrayList<>();
        for (Paper paper : result.getRecords()) {
            // Passing false skips question details, but each row still costs a department lookup,
            // a user lookup and a count query inside convertToVO.
            voList.add(convertToVO(paper, false));
        }

        return PageResult.of(result, voList);
    }

    @Override
    public PaperVO getPaperDetail(Long id) {
        // Unlike the list methods, this path loads the linked questions, in sort order, with their
        // full details.
        Paper paper = getById(id);
        if (paper == null) {
            throw new BusinessException(ResultCode.PAPER_NOT_FOUND);
        }
        return convertToVO(paper, true);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createPaper(PaperDTO dto) {
        // 获取当前用户信息
        UserContext userContext = UserContextHolder.getContext();
        // Role and department come from the context bound to the current request, not from the
        // DTO.
        String currentRole = userContext.getRole();
        Long departmentId;

        // Only the exact text "ADMIN" takes this branch; any other role ignores
        // dto.getDepartmentId() and uses the caller's own department.
        if ("ADMIN".equals(currentRole)) {
            // 管理员必须指定departmentId
            departmentId = dto.getDepartmentId();
            if (departmentId == null) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "管理员必须指定所属部门");
            }
        } else {
            // 非管理员使用自己的departmentId
            departmentId = userContext.getDepartmentId();
        }

        // 校验部门存在
        Department department = departmentMapper.selectById(departmentId);
        // Checked before any insert, so no paper is saved for a missing department.
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        Paper paper = new Paper();
        paper.setTitle(dto.getTitle());
        paper.setDescription(dto.getDescription());
        paper.setTotalScore(dto.getTotalScore());
        paper.setDuration(dto.getDuration());
        paper.setPassScore(dto.getPassScore());
        paper.setDepartmentId(departmentId);
        // The creator id comes from the user context here, while createAutoPaper takes it from
        // SecurityUtils.
        paper.setCreatorId(userContext.getUserId());
        // New papers always start as DRAFT; publishPaper is the only method here that sets
        // PUBLISHED.
        paper.setStatus(ContentStatus.DRAFT);

        // The link rows below read paper.getId(), so the paper must be inserted first.
        save(paper);

        // 添加题目
        if (dto.getQuestions() != null && !dto.getQuestions().isEmpty()) {
            int sortOrder = 1;
            for (PaperDTO.PaperQuestionDTO qd : dto.getQuestions()) {
                PaperQuestion pq = new PaperQuestion();
                pq.setPaperId(paper.getId());
                pq.setQuestionId(qd.getQuestionId());
                pq.setScore(qd.getScore());
                // Explicit sort orders are kept as given, and the counter advances only when one
                // is missing: inputs with orders null, 5, null become 1, 5, 2, so numbering can
                // collide with explicit values.
                pq.setSortOrder(qd.getSortOrder() != null ? qd.getSortOrder() : sortOrder++);
                // One insert per question; an exception in any insert rolls back the paper as
                // well.
                paperQuestionMapper.insert(pq);
            }
        }

        return paper.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createAutoPaper(AutoPaperDTO dto) {
        // 校验部门是否存在
        Department department = departmentMapper.selectById(dto.getDepartmentId());
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 校验简答题分值
        if (dto.getEssayCount() != null && dto.getEssayCount() > 0) {
            if (dto.getEssayScore() == null || dto.getEssayScore() <= 0) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "简答题分值不能为空");
            }
        }

        // 计算总分
        int totalScore = dto.getSingleCount() * dto.getSingleScore()
                + dto.getMultipleCount() * dto.getMultipleScore()
                + dto.getJudgeCount() * dto.getJudgeScore()
                + (dto.getEssayCount() != null ? dto.getEssayCount() : 0)
                * (dto.getEssayScore() != null ? dto.getEssayScore() : 0);

        // The total score is the computed sum, while the pass score is stored as given, with no
        // check against the total.
        Paper paper = new Paper();
        paper.setTitle(dto.getTitle());
        paper.setDescription(dto.getDescription());
        paper.setTotalScore(totalScore);
        paper.setDuration(dto.getDuration());
        paper.setPassScore(dto.getPassScore());
        paper.setDepartmentId(dto.getDepartmentId());
        paper.setCreatorId(SecurityUtils.getCurrentUserId());
        paper.setStatus(ContentStatus.DRAFT);

        save(paper);

        // One counter runs across all four types, so questions are ordered singles, then
        // multiples, judges and essays; 2 singles and 1 judge get 1, 2, 3.
        int sortOrder = 1;

        // 抽取单选题
        if (dto.getSingleCount() > 0) {
            // If the bank is short for any type, getRandomQuestions throws after the paper and
            // earlier links were inserted, and the transaction removes them.
            List<Question> singleQuestions = getRandomQuestions(
                    dto.getDepartmentId(), dto.getCategoryId(),
                    QuestionType.SINGLE, dto.getSingleCount());
            for (Question q : singleQuestions) {
                PaperQuestion pq = new PaperQuestion();
                pq.setPaperId(paper.getId());
                pq.setQuestionId(q.getId());
                pq.setScore(dto.getSingleScore());
                pq.setSortOrder(sortOrder++);
                paperQuestionMapper.insert(pq);
            }
        }

        // 抽取多选题
        if (dto.getMultipleCount() > 0) {
            List<Question> multipleQuestions = getRandomQuestions(
                    dto.getDepartmentId(), dto.getCategoryId(),
                    QuestionType.MULTIPLE, dto.getMultipleCount());
            for (Question q : multipleQuestions) {
                PaperQuestion pq = new PaperQuestion();
                pq.setPaperId(paper.getId());
                pq.setQuestionId(q.getId());
                pq.setScore(dto.getMultipleScore());
                pq.setSortOrder(sortOrder++);
                paperQuestionMapper.insert(pq);
            }
        }

        // 抽取判断题
        if (dto.getJudgeCount() > 0) {
            List<Question> judgeQuestions = getRandomQuestions(
                    dto.getDepartmentId(), dto.getCategoryId(),
                    QuestionType.JUDGE, dto.getJudgeCount());
            for (Question q : judgeQuestions) {
                PaperQuestion pq = new PaperQuestion();
                pq.setPaperId(paper.getId());
                pq.setQuestionId(q.getId());
                pq.setScore(dto.getJudgeScore());
                pq.setSortOrder(sortOrder++);
                paperQuestionMapper.insert(pq);
            }
        }

        // 抽取简答题
        if (dto.getEssayCount() != null && dto.getEssayCount() > 0) {
            List<Question> essayQuestions = getRandomQuestions(
                    dto.getDepartmentId(), dto.getCategoryId(),
                    QuestionType.ESSAY, dto.getEssayCount());
            for (Question q : essayQuestions) {
                PaperQuestion pq = new PaperQuestion();
                pq.setPaperId(paper.getId());
                pq.setQuestionId(q.getId());
                pq.setScore(dto.getEssayScore());
                pq.setSortOrder(sortOrder++);
                paperQuestionMapper.insert(pq);
            }
        }

        return paper.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updatePaper(PaperDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "试卷ID不能为空");
        }

        // An unknown id fails with PAPER_NOT_FOUND before anything is written.
        Paper paper = getById(dto.getId());
        if (paper == null) {
            throw new BusinessException(ResultCode.PAPER_NOT_FOUND);
        }

        // Copies the five editable fields from the DTO; department, creator and status are never
        // changed here, whatever the paper's current status.
        paper.setTitle(dto.getTitle());
        paper.setDescription(dto.getDescription());
        paper.setTotalScore(dto.getTotalScore());
        paper.setDuration(dto.getDuration());
        paper.setPassScore(dto.getPassScore());

        updateById(paper);

        // 更新题目（如果传了questions参数）
        if (dto.getQuestions() != null) {
            // 删除原有题目关联
            LambdaQueryWrapper<PaperQuestion> deleteWrapper = new LambdaQueryWrapper<>();
            deleteWrapper.eq(PaperQuestion::getPaperId, paper.getId());
            // All old links are removed before the new ones are inserted, so the result is a full
            // replacement rather than a merge.
            paperQuestionMapper.delete(deleteWrapper);

            // 添加新题目
            int sortOrder = 1;
            for (PaperDTO.PaperQuestionDTO qd : dto.getQuestions()) {
                PaperQuestion pq = new PaperQuestion();
                pq.setPaperId(paper.getId());
                pq.setQuestionId(qd.getQuestionId());
                pq.setScore(qd.getScore());
                // Sort orders follow the same rule as createPaper: explicit values are kept, and
                // the counter fills gaps starting at 1.
                pq.setSortOrder(qd.getSortOrder() != null ? qd.getSortOrder() : sortOrder++);
                paperQuestionMapper.insert(pq);
            }
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deletePaper(Long id) {
        Paper paper = getById(id);
        if (paper == null) {
            throw new BusinessException(ResultCode.PAPER_NOT_FOUND);
        }

        // 检查是否被考试引用
        LambdaQueryWrapper<Exam> examWrapper = new LambdaQueryWrapper<>();
        examWrapper.eq(Exam::getPaperId, id);
        // Any exam row naming this paper blocks deletion, whatever that exam's own state.
        if (examMapper.selectCount(examWrapper) > 0) {
            throw new BusinessException(ResultCode.PAPER_REFERENCED);
        }

        // 删除试卷-题目关联
        LambdaQueryWrapper<PaperQuestion> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(PaperQuestion::getPaperId, id);
        // Links are deleted before the paper, in the same transaction, so a failure keeps both.
        paperQuestionMapper.delete(wrapper);

        // 删除试卷
        removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publishPaper(Long id) {
        Paper paper = getById(id);
        if (paper == null) {
            throw new BusinessException(ResultCode.PAPER_NOT_FOUND);
        }

        // 检查是否有题目
        LambdaQueryWrapper<PaperQuestion> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(PaperQuestion::getPaperId, id);
        long questionCount = paperQuestionMapper.selectCount(wrapper);
        // Publishing needs at least one linked question; the count query does not check scores or
        // question status.
        if (questionCount == 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "试卷没有题目，无法发布");
        }

        // There is no check on the current status, so publishing again resets publishTime and an
        // OFFLINE paper can return to PUBLISHED.
        paper.setStatus(ContentStatus.PUBLISHED);
        paper.setPublishTime(LocalDateTime.now());
        updateById(paper);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void offlinePaper(Long id) {
        Paper paper = getById(id);
        if (paper == null) {
            throw new BusinessException(ResultCode.PAPER_NOT_FOUND);
        }

        // Any status, including DRAFT, can be set to OFFLINE, and no question check applies.
        paper.setStatus(ContentStatus.OFFLINE);
        updateById(paper);
    }

    @Override
    public List<PaperVO> listPublishedByDepartment(Long departmentId) {
        LambdaQueryWrapper<Paper> wrapper = new LambdaQueryWrapper<>();
        // Only PUBLISHED papers of the given department are returned, the most recently published
        // first.
        wrapper.eq(Paper::getDepartmentId, departmentId)
                .eq(Paper::getStatus, ContentStatus.PUBLISHED)
                .orderByDesc(Paper::getPublishTime);

        List<Paper> list = list(wrapper);

        List<PaperVO> voList = new ArrayList<>();
        for (Paper paper : list) {
            voList.add(convertToVO(paper, false));
        }
        return voList;
    }

    @Override
    public List<PaperVO> listPublishedPapers() {
        // 获取当前用户的部门ID
        UserContext userContext = UserContextHolder.getContext();
        // The department comes from the caller's context, so the caller cannot list another
        // department's papers.
        Long departmentId = userContext.getDepartmentId();

        // 复用现有方法
        return listPublishedByDepartment(departmentId);
    }

    // ========== 私有辅助方法 ==========

    /**
     * 随机抽取题目
     */
    private List<Question> getRandomQuestions(Long departmentId, Long categoryId, QuestionType type, int count) {
        // Draws only from PUBLISHED questions of the same department and type; a non-null
        // categoryId narrows the pool further.
        LambdaQueryWrapper<Question> wrapper = new LambdaQueryWrapper<>();
        wrapper.eq(Question::getDepartmentId, departmentId)
                .eq(Question::getType, type)
                .eq(Question::getStatus, ContentStatus.PUBLISHED);

        if (categoryId != null) {
            wrapper.eq(Question::getCategoryId, categoryId);
        }

        List<Question> allQuestions = questionMapper.selectList(wrapper);

        // Needing 10 singles when 7 match fails with a message naming the type, the 10 required
        // and the 7 found, instead of returning fewer.
        if (allQuestions.size() < count) {
            throw new BusinessException(ResultCode.BAD_REQUEST,
                    "题库中" + getTypeName(type) + "数量不足，需要" + count + "题，实际" + allQuestions.size() + "题");
        }

        // 随机打乱并取指定数量
        Collections.shuffle(allQuestions);
        return allQuestions.subList(0, count);
    }

    private PaperVO convertToVO(Paper paper, boolean includeQuestions) {
        PaperVO vo = new PaperVO();
        vo.setId(paper.getId());
        vo.setTitle(paper.getTitle());
        vo.setDescription(paper.getDescription());
        vo.setTotalScore(paper.getTotalScore());
        vo.setDuration(paper.getDuration());
        vo.setPassScore(paper.getPassScore());
        vo.setDepartmentId(paper.getDepartmentId());
        // name() dereferences the status, so every paper passed in must have a non-null status.
        vo.setStatus(paper.getStatus().name());
        vo.setStatusName(getStatusName(paper.getStatus()));
        vo.setCreatorId(paper.getCreatorId());
        vo.setCreateTime(paper.getCreateTime());
        vo.setPublishTime(paper.getPublishTime());

        // 查询部门名称
        if (paper.getDepartmentId() != null) {
            // A department or creator that no longer exists leaves its name field unset rather
            // than failing the conversion.
            Department dept = departmentMapper.selectById(paper.getDepartmentId());
            if (dept != null) {
                vo.setDepartmentName(dept.getName());
            }
        }

        // 查询创建人姓名
        if (paper.getCreatorId() != null) {
            User creator = userMapper.selectById(paper.getCreatorId());
            if (creator != null) {
                vo.setCreatorName(creator.getRealName());
            }
        }

        // 统计题目数量
        LambdaQueryWrapper<PaperQuestion> countWrapper = new LambdaQueryWrapper<>();
        countWrapper.eq(PaperQuestion::getPaperId, paper.getId());
        // selectCount returns a Long, cut down to int for the view.
        vo.setQuestionCount(paperQuestionMapper.selectCount(countWrapper).intValue());

        // 加载题目详情
        if (includeQuestions) {
            LambdaQueryWrapper<PaperQuestion> wrapper = new LambdaQueryWrapper<>();
            // Questions come back ordered by sortOrder ascending, the order set by the create and
            // update methods.
            wrapper.eq(PaperQuestion::getPaperId, paper.getId())
                    .orderByAsc(PaperQuestion::getSortOrder);
            List<PaperQuestion> paperQuestions = paperQuestionMapper.selectList(wrapper);

            List<PaperVO.PaperQuestionVO> questionVOList = new ArrayList<>();
            for (PaperQuestion pq : paperQuestions) {
                PaperVO.PaperQuestionVO questionVO = new PaperVO.PaperQuestionVO();
                questionVO.setId(pq.getId());
                questionVO.setQuestionId(pq.getQuestionId());
                questionVO.setScore(pq.getScore());
                questionVO.setSortOrder(pq.getSortOrder());

                // 获取题目详情
                questionVO.setQuestion(questionService.getQuestionDetail(pq.getQuestionId()));

                questionVOList.add(questionVO);
            }
            vo.setQuestions(questionVOList);
        }

        return vo;
    }

    private String getTypeName(QuestionType type) {
        // The switch expression covers every QuestionType constant with no default, so a new
        // constant must get a case here or the code will not compile.
        return switch (type) {
            case SINGLE -> "单选题";
            case MULTIPLE -> "多选题";
            case JUDGE -> "判断题";
            case ESSAY -> "简答题";
        };
    }

    private String getStatusName(ContentStatus status) {
        // Maps each ContentStatus to its display label; like getTypeName, a new constant needs a
        // new case to compile.
        return switch (status) {
            case DRAFT -> "草稿";
            case PUBLISHED -> "已发布";
            case OFFLINE -> "已下架";
        };
    }
}
