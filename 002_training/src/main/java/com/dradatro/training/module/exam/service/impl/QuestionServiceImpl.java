/*
 * Manages exam questions: filtered paged listing, detail lookup, creation and editing with
 * department-scoped permission checks, deletion that is blocked while papers use the question, and
 * a draft, published and offline status lifecycle. Every read path sends entities through
 * convertToVO, which parses the stored option JSON and runs one select each for category,
 * department and creator names, so a page of N rows costs up to 3N extra queries. Writes run in
 * transactions that roll back on any exception. createQuestion reads role and department from
 * UserContextHolder, while updateQuestion uses SecurityUtils, so both must be populated for the
 * current request.
 */
package com.dradatro.training.module.exam.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.QuestionType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.exam.dto.QuestionDTO;
import com.dradatro.training.module.exam.dto.QuestionQueryDTO;
import com.dradatro.training.module.exam.entity.PaperQuestion;
import com.dradatro.training.module.exam.entity.Question;
import com.dradatro.training.module.exam.entity.QuestionCategory;
import com.dradatro.training.module.exam.mapper.PaperQuestionMapper;
import com.dradatro.training.module.exam.mapper.QuestionCategoryMapper;
import com.dradatro.training.module.exam.mapper.QuestionMapper;
import com.dradatro.training.module.exam.service.QuestionService;
import com.dradatro.training.module.exam.vo.QuestionVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 试题 Service 实现
 */

@Service
@RequiredArgsConstructor
public class QuestionServiceImpl extends ServiceImpl<QuestionMapper, Question> implements QuestionService {

    /**
     * Injected through the Lombok-generated constructor; these mappers are only read here, for
     * validation, reference counts and name lookups.
     */
    private final QuestionCategoryMapper questionCategoryMapper;
    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;
    private final PaperQuestionMapper paperQuestionMapper;

    @Override
    public PageResult<QuestionVO> pageQuestions(QuestionQueryDTO queryDTO) {
        Page<Question> page = queryDTO.toPage();
        LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();

        // Each non-blank filter adds an AND condition; a query DTO with no filters returns all
        // questions, paged.
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            queryWrapper.like(Question::getContent, queryDTO.getKeyword());
        }
        if (queryDTO.getCategoryId() != null) {
            queryWrapper.eq(Question::getCategoryId, queryDTO.getCategoryId());
        }
        if (queryDTO.getDepartmentId() != null) {
            queryWrapper.eq(Question::getDepartmentId, queryDTO.getDepartmentId());
        }
        if (StrUtil.isNotBlank(queryDTO.getType())) {
            // Enum valueOf matches constant names exactly and case-sensitively, so "single"
            // instead of "SINGLE" throws IllegalArgumentException rather than matching nothing;
            // the status filter below behaves the same way.
            queryWrapper.eq(Question::getType, QuestionType.valueOf(queryDTO.getType()));
        }
        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            queryWrapper.eq(Question::getStatus, ContentStatus.valueOf(queryDTO.getStatus()));
        }

        // Newest first, so freshly created drafts appear on the first page.
        queryWrapper.orderByDesc(BaseEntity::getCreateTime);
        Page<Question> result = this.page(page, queryWrapper);

        List<QuestionVO> voList = new ArrayList<>();
        for (Question question : result.getRecords()) {
            voList.add(convertToVO(question));
        }

        return PageResult.of(result, voList);
    }

    @Override
    public QuestionVO getQuestionDetail(Long id) {
        Question question = this.getById(id);
        if (question == null) {
            throw new BusinessException(ResultCode.QUESTION_NOT_FOUND);
        }
        return convertToVO(question);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createQuestion(QuestionDTO dto) {
        QuestionCategory category = questionCategoryMapper.selectById(dto.getCategoryId());
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        
        // 从 UserContext 获取当前用户信息
        UserContext userContext = UserContextHolder.getContext();
        String currentRole = userContext.getRole();
        // 处理部门 ID
        Long departmentId;
        // For admins, a null or zero department both normalize to 0L, which marks a platform-level
        // question; for example, DTO department null gives 0 and DTO department 5 gives 5.
        if ("ADMIN".equals(currentRole)) {
            // 管理员使用 DTO 中传入的部门 ID
            departmentId = (dto.getDepartmentId() != null && dto.getDepartmentId() != 0L) 
                    ? dto.getDepartmentId() : 0L;
        } else {
            // 非管理员使用 UserContext 中的部门 ID
            departmentId = userContext.getDepartmentId();
            
            // Non-admins may use platform categories (department null or 0) or categories of their
            // own department; for example, user department 3 with category department 7 is
            // rejected, while category department 0 is accepted.
            if (category.getDepartmentId() != null 
                && category.getDepartmentId() != 0L        // 平台分类（部门ID为0或null）可以使用
                && !category.getDepartmentId().equals(departmentId)) { 
                throw new BusinessException(ResultCode.FORBIDDEN, "所选分类不属于本部门");
            }
        }

        // 如果部门ID不为0，验证部门是否存在，不存在报错。
        if (departmentId != 0L) {
            // Only a non-zero department is looked up; 0 means platform and has no department row
            // to check.
            Department department = departmentMapper.selectById(departmentId);
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
        }

        // A null type throws NullPointerException and an unknown name throws
        // IllegalArgumentException, both before anything is saved.
        QuestionType questionType = QuestionType.valueOf(dto.getType());

        // 简答题必须有参考答案
        if (QuestionType.ESSAY.equals(questionType) && StrUtil.isBlank(dto.getAnswer())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请填写参考答案");
        }

        Question question = new Question();
        question.setType(questionType);
        question.setContent(dto.getContent());
        // Essay questions always store null options whatever the DTO holds; other types store the
        // option list serialized to a JSON string, which convertToVO parses back into OptionVO
        // objects.
        question.setOptions(QuestionType.ESSAY.equals(questionType)
                ? null
                : (dto.getOptions() != null ? JSONUtil.toJsonStr(dto.getOptions()) : null));
        question.setAnswer(dto.getAnswer());
        question.setAnalysis(dto.getAnalysis());
        question.setCategoryId(dto.getCategoryId());
        question.setDepartmentId(departmentId);
        question.setCreatorId(userContext.getUserId());
        // New questions always start as drafts; only publishQuestion moves them to PUBLISHED.
        question.setStatus(ContentStatus.DRAFT);

        this.save(question);
        // MyBatis-Plus fills the generated id into the entity on save, so it is readable right
        // after the insert.
        return question.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateQuestion(QuestionDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "题目ID不能为空");
        }

        Question question = this.getById(dto.getId());
        if (question == null) {
            throw new BusinessException(ResultCode.QUESTION_NOT_FOUND);
        }

        // 非管理员只能修改本部门的题目
        boolean admin = SecurityUtils.isAdmin();
        // Objects.equals tolerates a null department on either side. The check uses the question's
        // stored department, so a non-admin can edit a platform question (department 0) only if
        // their own department is 0.
        if (!admin && !Objects.equals(SecurityUtils.getCurrentDepartmentId(), question.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的题目");
        }

        // 若修改了分类，验证新分类是否存在，非管理员只能选本部门或平台分类（与新增一致）
        if (dto.getCategoryId() != null) {
            QuestionCategory category = questionCategoryMapper.selectById(dto.getCategoryId());
            if (category == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
            }
            // Compares against the question's department rather than the user's; for non-admins
            // the two are already equal after the check above, so this matches the creation rule.
            if (!admin && category.getDepartmentId() != null && category.getDepartmentId() != 0L
                    && !category.getDepartmentId().equals(question.getDepartmentId())) {
                throw new BusinessException(ResultCode.FORBIDDEN, "所选分类不属于本部门");
            }
            // A null categoryId in the DTO keeps the existing category; unlike category, type is
            // required on every update.
            question.setCategoryId(dto.getCategoryId());
        }

        QuestionType questionType = QuestionType.valueOf(dto.getType());

        // 简答题必须有参考答案
        if (QuestionType.ESSAY.equals(questionType) && StrUtil.isBlank(dto.getAnswer())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请填写参考答案");
        }

        // Type, content, options, answer and analysis come from the DTO, while status, department,
        // creator and publish time keep their stored values.
        question.setType(questionType);
        question.setContent(dto.getContent());
        question.setOptions(QuestionType.ESSAY.equals(questionType)
                ? null
                : (dto.getOptions() != null ? JSONUtil.toJsonStr(dto.getOptions()) : null));
        question.setAnswer(dto.getAnswer());
        question.setAnalysis(dto.getAnalysis());

        this.updateById(question);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteQuestion(Long id) {
        Question question = this.getById(id);
        if (question == null) {
            throw new BusinessException(ResultCode.QUESTION_NOT_FOUND);
        }

        // 检查被试卷题目表引用数量
        LambdaQueryWrapper<PaperQuestion> paperQuery = new LambdaQueryWrapper<>();
        // Any row in the paper-question table pointing at this id blocks deletion, so a question
        // used by even one paper cannot be removed.
        paperQuery.eq(PaperQuestion::getQuestionId, id);
        if (paperQuestionMapper.selectCount(paperQuery) > 0) {
            throw new BusinessException(ResultCode.QUESTION_REFERENCED);
        }

        this.removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publishQuestion(Long id) {
        Question question = this.getById(id);
        if (question == null) {
            throw new BusinessException(ResultCode.QUESTION_NOT_FOUND);
        }

        // 验证：必须填写答案解析才能发布
        if (StrUtil.isBlank(question.getAnalysis())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请填写答案解析后再发布");
        }

        question.setStatus(ContentStatus.PUBLISHED);
        // The publish time is overwritten on every publish, including republishing a question that
        // was taken offline.
        question.setPublishTime(LocalDateTime.now());
        this.updateById(question);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void offlineQuestion(Long id) {
        Question question = this.getById(id);
        if (question == null) {
            throw new BusinessException(ResultCode.QUESTION_NOT_FOUND);
        }

        // Going offline keeps the earlier publish time; listByCategory and
        // listPublishedByDepartment stop returning the question because they filter on PUBLISHED.
        question.setStatus(ContentStatus.OFFLINE);
        this.updateById(question);
    }

    @Override
    public List<QuestionVO> listByCategory(Long categoryId) {
        LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();
        // Returns only published questions of the category, from any department.
        queryWrapper.eq(Question::getCategoryId, categoryId)
                .eq(Question::getStatus, ContentStatus.PUBLISHED)
                .orderByDesc(BaseEntity::getCreateTime);

        List<Question> list = this.list(queryWrapper);
        List<QuestionVO> voList = new ArrayList<>();
        for (Question question : list) {
            voList.add(convertToVO(question));
        }
        return voList;
    }

    @Override
    public List<QuestionVO> listPublishedByDepartment(Long departmentId, String type) {
        LambdaQueryWrapper<Question> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Question::getDepartmentId, departmentId)
                .eq(Question::getStatus, ContentStatus.PUBLISHED);

        if (StrUtil.isNotBlank(type)) {
            // The optional type filter uses the same exact-name enum lookup as the paged query.
            queryWrapper.eq(Question::getType, QuestionType.valueOf(type));
        }

        queryWrapper.orderByDesc(BaseEntity::getCreateTime);

        List<Question> list = this.list(queryWrapper);
        List<QuestionVO> voList = new ArrayList<>();
        for (Question question : list) {
            voList.add(convertToVO(question));
        }
        return voList;
    }

    /**
     * 将实体转换为 VO
     */
    private QuestionVO convertToVO(Question question) {
        QuestionVO vo = new QuestionVO();
        vo.setId(question.getId());
        // Enum constant names go into type and status for clients to send back, and the display
        // labels go into typeName and statusName.
        vo.setType(question.getType().name());
        vo.setTypeName(getTypeName(question.getType()));
        vo.setContent(question.getContent());
        vo.setAnswer(question.getAnswer());
        vo.setAnalysis(question.getAnalysis());
        vo.setCategoryId(question.getCategoryId());
        vo.setDepartmentId(question.getDepartmentId());
        vo.setStatus(question.getStatus().name());
        vo.setStatusName(getStatusName(question.getStatus()));
        vo.setCreatorId(question.getCreatorId());
        vo.setCreateTime(question.getCreateTime());
        vo.setPublishTime(question.getPublishTime());

        // 解析选项 JSON
        if (StrUtil.isNotBlank(question.getOptions())) {
            // A blank options column, as stored for essays, leaves options unset on the view
            // object instead of yielding an empty list.
            vo.setOptions(JSONUtil.toList(question.getOptions(), QuestionVO.OptionVO.class));
        }

        // 查询分类名称
        if (question.getCategoryId() != null) {
            // A missing category, department or user row leaves that name null rather than failing
            // the whole conversion.
            QuestionCategory category = questionCategoryMapper.selectById(question.getCategoryId());
            if (category != null) {
                vo.setCategoryName(category.getName());
            }
        }

        // 查询部门名称
        if (question.getDepartmentId() != null) {
            // Platform questions have department 0, so this lookup still runs and the name stays
            // null unless a department row with id 0 exists.
            Department department = departmentMapper.selectById(question.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }

        // 查询创建者姓名
        if (question.getCreatorId() != null) {
            User user = userMapper.selectById(question.getCreatorId());
            if (user != null) {
                vo.setCreatorName(user.getRealName());
            }
        }

        return vo;
    }

    private String getTypeName(QuestionType type) {
        // The switch expression has no default, so adding a QuestionType constant makes this fail
        // to compile until a label is added.
        return switch (type) {
            case SINGLE -> "单选题";
            case MULTIPLE -> "多选题";
            case JUDGE -> "判断题";
            case ESSAY -> "简答题";
        };
    }

    private String getStatusName(ContentStatus status) {
        // Exhaustive over ContentStatus in the same way; a new status needs its own display label
        // here.
        return switch (status) {
            case DRAFT -> "草稿";
            case PUBLISHED -> "已发布";
            case OFFLINE -> "已下架";
        };
    }
}
