/*
 * Manages training courses (knowledge entries) and their related records: coursewares, visibility
 * targets, lecturers and tags, all keyed by the course id. Create and update first validate the
 * category and department, then write the course row, then rewrite the child rows, each inside one
 * transaction so a failure undoes every insert. A course moves from DRAFT to PUBLISHED to OFFLINE;
 * only drafts can be fully edited, and deletion or going offline first counts the training plans
 * that reference the course. Read paths build view objects through convertToVO, which fetches the
 * category, department and creator names row by row.
 */
package com.dradatro.training.module.knowledge.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.result.WarningResult;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.knowledge.dto.CoursewareDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeQueryDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeTargetDTO;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.entity.Courseware;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.entity.KnowledgeLecturer;
import com.dradatro.training.module.knowledge.entity.KnowledgeTag;
import com.dradatro.training.module.knowledge.entity.KnowledgeTarget;
import com.dradatro.training.module.knowledge.mapper.CategoryMapper;
import com.dradatro.training.module.knowledge.mapper.CoursewareMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeLecturerMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeTagMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeTargetMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeService;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;
import com.dradatro.training.module.knowledge_resource.entity.KrMaterial;
import com.dradatro.training.module.knowledge_resource.mapper.KrMaterialMapper;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.training.entity.PlanKnowledge;
import com.dradatro.training.module.training.mapper.PlanKnowledgeMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * 课程服务实现类
 */
@Service
@RequiredArgsConstructor
public class KnowledgeServiceImpl extends ServiceImpl<KnowledgeMapper, Knowledge> implements KnowledgeService {

    /**
     * Lombok's RequiredArgsConstructor injects every final mapper here; the Knowledge mapper
     * itself comes from ServiceImpl.
     */
    private final CategoryMapper categoryMapper;
    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;
    private final CoursewareMapper coursewareMapper;
    private final KnowledgeTargetMapper knowledgeTargetMapper;
    private final KnowledgeLecturerMapper knowledgeLecturerMapper;
    private final KnowledgeTagMapper knowledgeTagMapper;
    private final PlanKnowledgeMapper planKnowledgeMapper;
    private final KrMaterialMapper krMaterialMapper;

    @Override
    public PageResult<KnowledgeVO> pageKnowledge(KnowledgeQueryDTO queryDTO) {
        // The page number and size come from the query DTO, and PageResult.of later pairs that
        // page's totals with the converted records.
        Page<Knowledge> page = queryDTO.toPage();
        LambdaQueryWrapper<Knowledge> wrapper = new LambdaQueryWrapper<>();

        // like gives a contains match on the title, so the keyword "java" matches any title with
        // java anywhere in it.
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            wrapper.like(Knowledge::getTitle, queryDTO.getKeyword());
        }
        if (queryDTO.getCategoryId() != null) {
            wrapper.eq(Knowledge::getCategoryId, queryDTO.getCategoryId());
        }
        if (queryDTO.getDepartmentId() != null) {
            wrapper.eq(Knowledge::getDepartmentId, queryDTO.getDepartmentId());
        }
        // The status text must equal an enum constant name such as DRAFT exactly; any other
        // non-blank value makes valueOf throw IllegalArgumentException before the query runs.
        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            wrapper.eq(Knowledge::getStatus, ContentStatus.valueOf(queryDTO.getStatus()));
        }

        // Newest courses come first, so later pages go back in creation time.
        wrapper.orderByDesc(Knowledge::getCreateTime);

        Page<Knowledge> result = page(page, wrapper);
        List<KnowledgeVO> voList = new ArrayList<>();
        for (Knowledge k : result.getRecords()) {
            voList.add(convertToVO(k));
        }
        return PageResult.of(result, voList);
    }

    @Override
    public KnowledgeVO getKnowledgeDetail(Long id) {
        // The detail view is the list view plus coursewares, so a missing id fails here before any
        // courseware lookup.
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        KnowledgeVO vo = convertToVO(knowledge);

        // 查询课件列表
        List<Courseware> cwList = coursewareMapper.selectByKnowledgeId(id);
        List<KnowledgeVO.CoursewareVO> cwVOs = new ArrayList<>();
        for (Courseware cw : cwList) {
            KnowledgeVO.CoursewareVO cwVO = new KnowledgeVO.CoursewareVO();
            cwVO.setId(cw.getId());
            cwVO.setTitle(cw.getTitle());
            // Each courseware needs a non-null type, because both the code and its description are
            // read from the enum.
            cwVO.setType(cw.getType().name());
            cwVO.setTypeName(cw.getType().getDesc());
            cwVO.setFileUrl(cw.getFileUrl());
            cwVO.setFileSize(cw.getFileSize());
            cwVO.setFileType(cw.getFileType());
            cwVO.setSortOrder(cw.getSortOrder());
            cwVOs.add(cwVO);
        }
        // When the course has no coursewares, the view holds an empty list rather than null.
        vo.setCoursewares(cwVOs);

        return vo;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createKnowledge(KnowledgeDTO dto) {
        // The creator is always the logged-in user; any creator value in the DTO is never read.
        Long currentUserId = SecurityUtils.getCurrentUserId();
        if (currentUserId == null) {
            throw new BusinessException(ResultCode.UNAUTHORIZED, "请先登录");
        }

        // 验证分类是否存在
        Category category = categoryMapper.selectById(dto.getCategoryId());
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        // 确定departmentId
        Long departmentId = resolveDepartmentId(dto.getDepartmentId());
        Department department = departmentMapper.selectById(departmentId);
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 验证可见范围
        Integer visibleScope = dto.getVisibleScope() != null ? dto.getVisibleScope() : 1;
        if (visibleScope == 2 && CollectionUtils.isEmpty(dto.getTargets())) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "可见范围为指定时，目标列表不能为空");
        }

        // 创建课程
        Knowledge knowledge = new Knowledge();
        // This step takes the course type from the first courseware, so the DTO must carry at
        // least one courseware.
        fillKnowledgeFields(knowledge, dto, departmentId);
        knowledge.setStatus(ContentStatus.DRAFT);
        knowledge.setViewCount(0);
        knowledge.setCreatorId(currentUserId);
        // save fills in the generated id on the entity, and the child rows below need that id.
        save(knowledge);

        Long knowledgeId = knowledge.getId();

        // 保存课件
        saveCoursewareList(knowledgeId, dto.getCoursewares());

        // 保存可见目标
        if (visibleScope == 2) {
            saveTargets(knowledgeId, dto.getTargets());
        }

        // 保存讲师
        if (!CollectionUtils.isEmpty(dto.getLecturerIds())) {
            saveLecturers(knowledgeId, dto.getLecturerIds());
        }

        // 保存标签
        if (!CollectionUtils.isEmpty(dto.getTagIds())) {
            saveTags(knowledgeId, dto.getTagIds());
        }

        return knowledgeId;
    }

    /**
     * Only drafts pass the status check. Targets, lecturers and tags are always deleted and
     * rebuilt from the DTO, so leaving one of those lists out clears it. Coursewares are replaced
     * only when a non-empty list is sent.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateKnowledge(KnowledgeDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "知识ID不能为空");
        }

        Knowledge knowledge = getById(dto.getId());
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 只有草稿状态可以修改
        if (knowledge.getStatus() != ContentStatus.DRAFT) {
            throw new BusinessException(ResultCode.FORBIDDEN, "仅草稿状态的课程可修改全部内容");
        }

        // 验证分类是否存在
        if (dto.getCategoryId() != null) {
            Category category = categoryMapper.selectById(dto.getCategoryId());
            if (category == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
            }
        }

        // 验证部门
        Long departmentId = dto.getDepartmentId() != null ? resolveDepartmentId(dto.getDepartmentId())
                : knowledge.getDepartmentId();
        Department department = departmentMapper.selectById(departmentId);
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        fillKnowledgeFields(knowledge, dto, departmentId);
        updateById(knowledge);

        Long knowledgeId = knowledge.getId();

        // 更新课件：按传入列表全删全增
        if (!CollectionUtils.isEmpty(dto.getCoursewares())) {
            // Old coursewares are removed before the re-insert, so sortOrder restarts at 0 and
            // follows the new list order.
            coursewareMapper.delete(new LambdaQueryWrapper<Courseware>()
                    .eq(Courseware::getKnowledgeId, knowledgeId));
            saveCoursewareList(knowledgeId, dto.getCoursewares());
        }

        // 更新可见目标
        Integer visibleScope = knowledge.getVisibleScope();
        knowledgeTargetMapper.deleteByKnowledgeId(knowledgeId);
        if (visibleScope == 2 && !CollectionUtils.isEmpty(dto.getTargets())) {
            saveTargets(knowledgeId, dto.getTargets());
        }

        // 更新讲师
        knowledgeLecturerMapper.deleteByKnowledgeId(knowledgeId);
        if (!CollectionUtils.isEmpty(dto.getLecturerIds())) {
            saveLecturers(knowledgeId, dto.getLecturerIds());
        }

        // 更新标签
        knowledgeTagMapper.deleteByKnowledgeId(knowledgeId);
        if (!CollectionUtils.isEmpty(dto.getTagIds())) {
            saveTags(knowledgeId, dto.getTagIds());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteKnowledge(Long id) {
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // 检查是否被任何计划引用
        int refCount = countPlanReferences(id);
        if (refCount > 0) {
            throw new BusinessException(ResultCode.KNOWLEDGE_REFERENCED,
                    "该课程被" + refCount + "个培训计划引用，请先在培训计划中解除关联");
        }

        removeById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void publishKnowledge(Long id) {
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        // Both DRAFT and OFFLINE courses can be published. Republishing an offline course sets a
        // new publish time, which changes its place in the published lists.
        if (knowledge.getStatus() == ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "课程已发布");
        }

        knowledge.setStatus(ContentStatus.PUBLISHED);
        knowledge.setPublishTime(LocalDateTime.now());
        updateById(knowledge);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public WarningResult offlineKnowledge(Long id, boolean force) {
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }

        if (knowledge.getStatus() != ContentStatus.PUBLISHED) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "仅已发布的课程可下架");
        }

        // 检查引用
        int refCount = countPlanReferences(id);
        // Without force, a referenced course stays published and the caller gets the count, so it
        // can ask for confirmation and call again with force set to true. An unreferenced course
        // goes offline at once.
        if (refCount > 0 && !force) {
            return new WarningResult(refCount,
                    "该课程被" + refCount + "个培训计划引用，下架后学员将无法访问，是否确认下架？");
        }

        knowledge.setStatus(ContentStatus.OFFLINE);
        updateById(knowledge);
        // null means the course went offline; a non-null WarningResult means nothing changed.
        return null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void increaseViewCount(Long id) {
        // 在库中自增，并发浏览不丢计数
        update(new LambdaUpdateWrapper<Knowledge>().setSql("view_count = view_count + 1").eq(Knowledge::getId, id));
    }

    @Override
    public List<KnowledgeVO> listPublishedByCategory(Long categoryId) {
        LambdaQueryWrapper<Knowledge> wrapper = new LambdaQueryWrapper<>();
        // Only published courses are listed, with the most recently published first. Drafts and
        // offline courses in the category are left out.
        wrapper.eq(Knowledge::getCategoryId, categoryId)
                .eq(Knowledge::getStatus, ContentStatus.PUBLISHED)
                .orderByDesc(Knowledge::getPublishTime);
        List<KnowledgeVO> voList = new ArrayList<>();
        for (Knowledge k : list(wrapper)) {
            voList.add(convertToVO(k));
        }
        return voList;
    }

    @Override
    public List<KnowledgeVO> listPublishedByDepartment(Long departmentId) {
        LambdaQueryWrapper<Knowledge> wrapper = new LambdaQueryWrapper<>();
        // This matches the category listing, but filters on the owning department instead.
        wrapper.eq(Knowledge::getDepartmentId, departmentId)
                .eq(Knowledge::getStatus, ContentStatus.PUBLISHED)
                .orderByDesc(Knowledge::getPublishTime);
        List<KnowledgeVO> voList = new ArrayList<>();
        for (Knowledge k : list(wrapper)) {
            voList.add(convertToVO(k));
        }
        return voList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchMoveCategory(Collection<Long> ids, Long categoryId) {
        if (CollectionUtils.isEmpty(ids)) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请选择要转移的知识");
        }
        // The category is checked once for the whole batch. Ids that match no course are simply
        // not updated and raise no error.
        Category category = categoryMapper.selectById(categoryId);
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        Knowledge update = new Knowledge();
        update.setCategoryId(categoryId);
        // The update entity carries only the new category id and is applied to every row whose id
        // is in the given collection.
        this.update(update, new LambdaQueryWrapper<Knowledge>().in(Knowledge::getId, ids));
    }

    /**
     * 根据角色确定知识所属 departmentId
     * - 非管理员: 始终使用当前部门
     * - 管理员: 优先使用前端传入的 departmentId；未传入则默认当前部门
     */
    private Long resolveDepartmentId(Long requested) {
        // For non-admins, the requested id is ignored entirely, even if it names a valid
        // department.
        if (!SecurityUtils.isAdmin()) {
            // 非管理员：始终归属当前部门
            return SecurityUtils.getCurrentDepartmentId();
        }
        // 管理员：未选择（传 null 或 0）默认使用当前部门
        if (requested == null || requested == 0L) {
            return SecurityUtils.getCurrentDepartmentId();
        }
        // An admin-chosen department must exist. For example, a request for department 42 with no
        // such row fails here.
        Department department = departmentMapper.selectById(requested);
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }
        return requested;
    }

    private void fillKnowledgeFields(Knowledge knowledge, KnowledgeDTO dto, Long departmentId) {
        knowledge.setTitle(dto.getTitle());
        knowledge.setDescription(dto.getDescription());
        knowledge.setCategoryId(dto.getCategoryId());
        knowledge.setDepartmentId(departmentId);
        // The course type is the enum form of the first courseware's type string. Coursewares of
        // other types later in the list do not affect it.
        knowledge.setType(KnowledgeType.valueOf(dto.getCoursewares().get(0).getType()));
        knowledge.setCoverUrl(dto.getCoverUrl());
        // Unset numeric options get defaults: difficulty 1; study type, originality, download and
        // reward credits 0; and a blank complete mode becomes "ALL".
        knowledge.setDifficulty(dto.getDifficulty() != null ? dto.getDifficulty() : 1);
        knowledge.setStudyType(dto.getStudyType() != null ? dto.getStudyType() : 0);
        knowledge.setOriginality(dto.getOriginality() != null ? dto.getOriginality() : 0);
        knowledge.setAllowDownload(dto.getAllowDownload() != null ? dto.getAllowDownload() : 0);
        knowledge.setCompleteMode(StrUtil.isNotBlank(dto.getCompleteMode()) ? dto.getCompleteMode() : "ALL");
        knowledge.setVisibleScope(dto.getVisibleScope() != null ? dto.getVisibleScope() : 1);
        knowledge.setRewardCredits(dto.getRewardCredits() != null ? dto.getRewardCredits() : 0);
        // The estimated time has no default, so null is stored as is.
        knowledge.setEstimatedTime(dto.getEstimatedTime());
    }

    private void saveCoursewareList(Long knowledgeId, List<CoursewareDTO> dtos) {
        List<Courseware> list = new ArrayList<>();
        for (int i = 0; i < dtos.size(); i++) {
            CoursewareDTO cDto = dtos.get(i);
            Courseware cw = new Courseware();
            cw.setKnowledgeId(knowledgeId);
            cw.setTitle(cDto.getTitle());
            cw.setType(KnowledgeType.valueOf(cDto.getType()));
            cw.setFileName(cDto.getFileName());

            String fileUrl = cDto.getFileUrl();
            // A null source type is stored as 0. Only source type 1 marks a courseware that points
            // to a resource-library material.
            Integer sourceType = cDto.getSourceType() != null ? cDto.getSourceType() : 0;
            // 资源库引用：URL为空则从资源库主记录回填
            if (sourceType == 1 && StrUtil.isBlank(fileUrl) && cDto.getMaterialId() != null) {
                KrMaterial material = krMaterialMapper.selectById(cDto.getMaterialId());
                if (material != null) {
                    fileUrl = material.getFileUrl();
                }
            }
            cw.setFileUrl(fileUrl);
            cw.setFileSize(cDto.getFileSize());
            cw.setFileType(cDto.getFileType());
            // The sort order is the list position, so the first courseware gets 0 and the third
            // gets 2.
            cw.setSortOrder(i);
            cw.setSourceType(sourceType);
            cw.setMaterialId(cDto.getMaterialId());
            list.add(cw);
        }
        // 逐条插入
        coursewareMapper.insert(list.get(0));
        for (int i = 1; i < list.size(); i++) {
            coursewareMapper.insert(list.get(i));
        }
    }

    /**
     * Each target is stored as a plain type and id pair; duplicates in the list become duplicate
     * rows.
     */
    private void saveTargets(Long knowledgeId, List<KnowledgeTargetDTO> dtos) {
        for (KnowledgeTargetDTO t : dtos) {
            KnowledgeTarget target = new KnowledgeTarget();
            target.setKnowledgeId(knowledgeId);
            target.setTargetType(t.getTargetType());
            target.setTargetId(t.getTargetId());
            knowledgeTargetMapper.insert(target);
        }
    }

    private void saveLecturers(Long knowledgeId, List<Long> lecturerIds) {
        for (int i = 0; i < lecturerIds.size(); i++) {
            KnowledgeLecturer kl = new KnowledgeLecturer();
            kl.setKnowledgeId(knowledgeId);
            kl.setLecturerId(lecturerIds.get(i));
            // The lecturer order follows the request. For example, ids [7, 3] store lecturer 7
            // with order 0 and lecturer 3 with order 1.
            kl.setSortOrder(i);
            knowledgeLecturerMapper.insert(kl);
        }
    }

    private void saveTags(Long knowledgeId, List<Long> tagIds) {
        // Tags have no order column, and the ids are inserted as given with no duplicate check.
        for (Long tagId : tagIds) {
            KnowledgeTag kt = new KnowledgeTag();
            kt.setKnowledgeId(knowledgeId);
            kt.setTagId(tagId);
            knowledgeTagMapper.insert(kt);
        }
    }

    private int countPlanReferences(Long knowledgeId) {
        // The Long count from selectCount is narrowed to int for the reference checks and
        // messages.
        return planKnowledgeMapper.selectCount(
                new LambdaQueryWrapper<PlanKnowledge>()
                        .eq(PlanKnowledge::getKnowledgeId, knowledgeId)
        ).intValue();
    }

    private KnowledgeVO convertToVO(Knowledge knowledge) {
        KnowledgeVO vo = new KnowledgeVO();
        vo.setId(knowledge.getId());
        vo.setTitle(knowledge.getTitle());
        vo.setDescription(knowledge.getDescription());
        vo.setCategoryId(knowledge.getCategoryId());
        vo.setDepartmentId(knowledge.getDepartmentId());
        // Status must be non-null, since both its name and its display label are derived from it.
        vo.setStatus(knowledge.getStatus().name());
        vo.setStatusName(getStatusName(knowledge.getStatus()));
        vo.setCreatorId(knowledge.getCreatorId());
        vo.setViewCount(knowledge.getViewCount());
        vo.setCreateTime(knowledge.getCreateTime());
        vo.setPublishTime(knowledge.getPublishTime());

        vo.setCoverUrl(knowledge.getCoverUrl());
        vo.setDifficulty(knowledge.getDifficulty());
        vo.setStudyType(knowledge.getStudyType());
        vo.setOriginality(knowledge.getOriginality());
        vo.setAllowDownload(knowledge.getAllowDownload());
        vo.setCompleteMode(knowledge.getCompleteMode());
        vo.setVisibleScope(knowledge.getVisibleScope());
        vo.setRewardCredits(knowledge.getRewardCredits());
        vo.setEstimatedTime(knowledge.getEstimatedTime());

        // 查询分类名称
        if (knowledge.getCategoryId() != null) {
            Category category = categoryMapper.selectById(knowledge.getCategoryId());
            if (category != null) {
                vo.setCategoryName(category.getName());
            }
        }

        // 查询部门名称
        if (knowledge.getDepartmentId() != null) {
            Department dept = departmentMapper.selectById(knowledge.getDepartmentId());
            if (dept != null) {
                vo.setDepartmentName(dept.getName());
            }
        }

        // 查询创建人姓名
        if (knowledge.getCreatorId() != null) {
            User user = userMapper.selectById(knowledge.getCreatorId());
            if (user != null) {
                vo.setCreatorName(user.getRealName());
            }
        }

        return vo;
    }

    private String getStatusName(ContentStatus status) {
        // The switch lists every ContentStatus constant and gives the Chinese label the UI shows:
        // draft, published, offline.
        return switch (status) {
            case DRAFT -> "草稿";
            case PUBLISHED -> "已发布";
            case OFFLINE -> "已下架";
        };
    }
}
