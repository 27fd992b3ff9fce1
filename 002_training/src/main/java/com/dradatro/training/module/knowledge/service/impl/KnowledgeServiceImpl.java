/*
 * Serves the knowledge base: it pages and filters knowledge records, creates and edits them under
 * department rules for non-admins, sets their status to draft, published or offline, counts views
 * and moves records between categories in bulk. Each read path turns entities into view objects
 * through convertToVO, which runs separate category, department and user lookups per record to
 * fill in display names. The class holds no mutable state beyond the three injected mappers.
 * Create stores a record as DRAFT, and publish stamps the publish time.
 */
package com.dradatro.training.module.knowledge.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.KnowledgeType;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.knowledge.dto.KnowledgeDTO;
import com.dradatro.training.module.knowledge.dto.KnowledgeQueryDTO;
import com.dradatro.training.module.knowledge.entity.Category;
import com.dradatro.training.module.knowledge.entity.Knowledge;
import com.dradatro.training.module.knowledge.mapper.CategoryMapper;
import com.dradatro.training.module.knowledge.mapper.KnowledgeMapper;
import com.dradatro.training.module.knowledge.service.KnowledgeService;
import com.dradatro.training.module.knowledge.vo.KnowledgeVO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.UserMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 知识库服务实现
 */
@Service
@RequiredArgsConstructor
public class KnowledgeServiceImpl extends ServiceImpl<KnowledgeMapper, Knowledge> implements KnowledgeService {

    /**
     * Used to check that referenced categories and departments exist, and to resolve category,
     * department and creator names for view objects.
     */
    private final CategoryMapper categoryMapper;
    private final DepartmentMapper departmentMapper;
    private final UserMapper userMapper;

    @Override
    public PageResult<KnowledgeVO> pageKnowledge(KnowledgeQueryDTO queryDTO) {
        Page<Knowledge> page = queryDTO.toPage();
        LambdaQueryWrapper<Knowledge> queryWrapper = new LambdaQueryWrapper<>();

        // 关键词搜索
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            // MyBatis-Plus like wraps the keyword in % on both sides, so this matches the keyword
            // anywhere in the title.
            queryWrapper.like(Knowledge::getTitle, queryDTO.getKeyword());
        }
        // 分类筛选
        if (queryDTO.getCategoryId() != null) {
            queryWrapper.eq(Knowledge::getCategoryId, queryDTO.getCategoryId());
        }
        // 部门筛选
        if (queryDTO.getDepartmentId() != null) {
            queryWrapper.eq(Knowledge::getDepartmentId, queryDTO.getDepartmentId());
        }
        // 类型筛选
        if (StrUtil.isNotBlank(queryDTO.getType())) {
            // Enum.valueOf is case-sensitive: "DOCUMENT" matches, but "document" throws
            // IllegalArgumentException instead of returning an empty page.
            queryWrapper.eq(Knowledge::getType, KnowledgeType.valueOf(queryDTO.getType()));
        }
        // 状态筛选
        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            // Same exact-name rule as the type filter, e.g. "PUBLISHED" is accepted but
            // "published" throws.
            queryWrapper.eq(Knowledge::getStatus, ContentStatus.valueOf(queryDTO.getStatus()));
        }
        // 默认按创建时间倒序
        queryWrapper.orderByDesc(BaseEntity::getCreateTime);

        // The filters added above are ANDed, and the paginated call runs a count plus a limited
        // select with the newest records first.
        Page<Knowledge> result = page(page, queryWrapper);

        // 转换为VO
        List<KnowledgeVO> voList = new ArrayList<>();
        for (Knowledge knowledge : result.getRecords()) {
            voList.add(convertToVO(knowledge));
        }

        return PageResult.of(result, voList);
    }

    @Override
    public KnowledgeVO getKnowledgeDetail(Long id) {
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            // Detail lookups differ from the list methods, which just return nothing when no row
            // matches; here a missing id raises an error.
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }
        return convertToVO(knowledge);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createKnowledge(KnowledgeDTO dto) {
        // 获取当前用户信息
        Long currentUserId = SecurityUtils.getCurrentUserId();
        // Checked before any lookup, so an anonymous caller cannot reach the category or
        // department queries.
        if (currentUserId == null) {
            throw new BusinessException(ResultCode.UNAUTHORIZED, "请先登录");
        }

        // May be null; for a non-admin this null becomes the stored department.
        Long currentDepartmentId = SecurityUtils.getCurrentDepartmentId();

        // 获取并验证分类
        Category category = categoryMapper.selectById(dto.getCategoryId());
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }

        // 确定文档归属部门
        // 管理员可以指定部门，普通用户使用自己的部门
        Long departmentId = dto.getDepartmentId();
        // Admins keep whatever department the DTO carries, including null; non-admins always get
        // their own department, whatever the DTO says.
        if (!SecurityUtils.isAdmin()) {
            // 非管理员只能上传到自己的部门
            departmentId = currentDepartmentId;

            // 如果分类绑定了部门，检查权限
            if (category.getDepartmentId() != null && category.getDepartmentId() != 0L) {
                if (!category.getDepartmentId().equals(departmentId)) {
                    throw new BusinessException(ResultCode.FORBIDDEN, "所选分类不属于本部门");
                }
            }
        }

        // 验证部门是否存在
        if (departmentId != null && departmentId != 0L) {
            Department department = departmentMapper.selectById(departmentId);
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
        }

        Knowledge knowledge = new Knowledge();
        knowledge.setTitle(dto.getTitle());
        knowledge.setDescription(dto.getDescription());
        knowledge.setCategoryId(dto.getCategoryId());
        // Type is required: an unknown name throws IllegalArgumentException and a null name throws
        // NullPointerException before anything is saved.
        knowledge.setType(KnowledgeType.valueOf(dto.getType()));
        knowledge.setFileName(dto.getFileName());
        knowledge.setFileUrl(dto.getFileUrl());
        knowledge.setFileSize(dto.getFileSize());
        knowledge.setFileType(dto.getFileType());
        knowledge.setDepartmentId(departmentId);
        // Every new record starts unpublished with zero views; only publishKnowledge moves it to
        // PUBLISHED.
        knowledge.setStatus(ContentStatus.DRAFT);
        knowledge.setViewCount(0);
        knowledge.setCreatorId(currentUserId);

        // MyBatis-Plus writes the generated key back into the entity on insert, which is what the
        // next line returns.
        save(knowledge);
        return knowledge.getId();
    }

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

        // 验证分类是否存在
        if (dto.getCategoryId() != null) {
            Category category = categoryMapper.selectById(dto.getCategoryId());
            if (category == null) {
                throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
            }
            // 与新增一致：非管理员只能选用本部门或未绑定部门的分类
            if (!SecurityUtils.isAdmin() && category.getDepartmentId() != null && category.getDepartmentId() != 0L
                    && !category.getDepartmentId().equals(SecurityUtils.getCurrentDepartmentId())) {
                throw new BusinessException(ResultCode.FORBIDDEN, "所选分类不属于本部门");
            }
            knowledge.setCategoryId(dto.getCategoryId());
        }

        // Title, description and type are taken from the DTO on every update, so the caller must
        // send them again even when only the file changes.
        knowledge.setTitle(dto.getTitle());
        knowledge.setDescription(dto.getDescription());
        knowledge.setType(KnowledgeType.valueOf(dto.getType()));

        // 更新文件信息
        if (StrUtil.isNotBlank(dto.getFileName())) {
            knowledge.setFileName(dto.getFileName());
        }
        if (StrUtil.isNotBlank(dto.getFileUrl())) {
            knowledge.setFileUrl(dto.getFileUrl());
        }
        if (dto.getFileSize() != null) {
            knowledge.setFileSize(dto.getFileSize());
        }
        if (StrUtil.isNotBlank(dto.getFileType())) {
            knowledge.setFileType(dto.getFileType());
        }

        updateById(knowledge);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteKnowledge(Long id) {
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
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
        // Publishing again after going offline overwrites the publish time with the new moment.
        knowledge.setStatus(ContentStatus.PUBLISHED);
        knowledge.setPublishTime(LocalDateTime.now());
        updateById(knowledge);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void offlineKnowledge(Long id) {
        Knowledge knowledge = getById(id);
        if (knowledge == null) {
            throw new BusinessException(ResultCode.KNOWLEDGE_NOT_FOUND);
        }
        // The publish time is left as it was, so the record keeps its last publish date while
        // offline.
        knowledge.setStatus(ContentStatus.OFFLINE);
        updateById(knowledge);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void increaseViewCount(Long id) {
        // A missing id is ignored here, unlike the other single-record methods, which throw
        // KNOWLEDGE_NOT_FOUND.
        // 在库中自增，并发浏览不丢计数
        update(new LambdaUpdateWrapper<Knowledge>().setSql("view_count = view_count + 1").eq(Knowledge::getId, id));
    }

    @Override
    public List<KnowledgeVO> listPublishedByCategory(Long categoryId) {
        LambdaQueryWrapper<Knowledge> queryWrapper = new LambdaQueryWrapper<>();
        // Only published records are returned, most recently published first; drafts and offline
        // records in the category are excluded.
        queryWrapper.eq(Knowledge::getCategoryId, categoryId)
                    .eq(Knowledge::getStatus, ContentStatus.PUBLISHED)
                    .orderByDesc(Knowledge::getPublishTime);
        List<Knowledge> list = list(queryWrapper);

        List<KnowledgeVO> voList = new ArrayList<>();
        for (Knowledge knowledge : list) {
            voList.add(convertToVO(knowledge));
        }
        return voList;
    }

    @Override
    public List<KnowledgeVO> listPublishedByDepartment(Long departmentId) {
        LambdaQueryWrapper<Knowledge> queryWrapper = new LambdaQueryWrapper<>();
        // Mirrors the category listing but keys on the owning department; a null departmentId
        // argument produces an equality condition against null, which matches no rows.
        queryWrapper.eq(Knowledge::getDepartmentId, departmentId)
                    .eq(Knowledge::getStatus, ContentStatus.PUBLISHED)
                    .orderByDesc(Knowledge::getPublishTime);
        List<Knowledge> list = list(queryWrapper);

        List<KnowledgeVO> voList = new ArrayList<>();
        for (Knowledge knowledge : list) {
            voList.add(convertToVO(knowledge));
        }
        return voList;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void batchMoveCategory(Collection<Long> ids, Long categoryId) {
        // A null or empty selection is rejected up front, so the IN clause below never gets an
        // empty list.
        if (ids == null || ids.isEmpty()) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "请选择要转移的知识");
        }
        // 验证目标分类存在
        Category category = categoryMapper.selectById(categoryId);
        // Only the target category is checked; ids that do not exist simply match no rows and are
        // ignored.
        if (category == null) {
            throw new BusinessException(ResultCode.CATEGORY_NOT_FOUND);
        }
        // 批量更新
        LambdaQueryWrapper<Knowledge> wrapper = new LambdaQueryWrapper<>();
        wrapper.in(BaseEntity::getId, ids);
        // Only categoryId is set on this update entity; its other fields stay null and are skipped
        // under MyBatis-Plus's default non-null field strategy, so titles, statuses and the rest
        // are untouched.
        Knowledge update = new Knowledge();
        update.setCategoryId(categoryId);
        update(update, wrapper);
    }

    /**
     * 转换为VO
     */
    private KnowledgeVO convertToVO(Knowledge knowledge) {
        // Copies the stored fields, then adds readable labels for the type, status and file size,
        // and names looked up by id.
        KnowledgeVO vo = new KnowledgeVO();
        vo.setId(knowledge.getId());
        vo.setTitle(knowledge.getTitle());
        vo.setDescription(knowledge.getDescription());
        vo.setCategoryId(knowledge.getCategoryId());
        vo.setType(knowledge.getType().name());
        vo.setTypeName(getTypeName(knowledge.getType()));
        vo.setFileName(knowledge.getFileName());
        vo.setFileUrl(knowledge.getFileUrl());
        vo.setFileSize(knowledge.getFileSize());
        vo.setFileSizeFormat(formatFileSize(knowledge.getFileSize()));
        vo.setFileType(knowledge.getFileType());
        vo.setDepartmentId(knowledge.getDepartmentId());
        vo.setStatus(knowledge.getStatus().name());
        vo.setStatusName(getStatusName(knowledge.getStatus()));
        vo.setCreatorId(knowledge.getCreatorId());
        vo.setViewCount(knowledge.getViewCount());
        vo.setCreateTime(knowledge.getCreateTime());
        vo.setPublishTime(knowledge.getPublishTime());

        // 设置分类名称
        if (knowledge.getCategoryId() != null) {
            Category category = categoryMapper.selectById(knowledge.getCategoryId());
            if (category != null) {
                vo.setCategoryName(category.getName());
            }
        }
        // 设置部门名称
        if (knowledge.getDepartmentId() != null) {
            Department department = departmentMapper.selectById(knowledge.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }
        // 设置创建人名称
        if (knowledge.getCreatorId() != null) {
            User user = userMapper.selectById(knowledge.getCreatorId());
            if (user != null) {
                vo.setCreatorName(user.getRealName());
            }
        }
        return vo;
    }

    private String getTypeName(KnowledgeType type) {
        // A switch expression over an enum with no default must cover every constant, so adding a
        // KnowledgeType constant needs a case here or the code stops compiling.
        return switch (type) {
            case DOCUMENT -> "文档";
            case VIDEO -> "视频";
        };
    }

    private String getStatusName(ContentStatus status) {
        // Same exhaustiveness rule as getTypeName: every ContentStatus constant needs its own
        // label here.
        return switch (status) {
            case DRAFT -> "草稿";
            case PUBLISHED -> "已发布";
            case OFFLINE -> "已下架";
        };
    }

    /**
     * 格式化文件大小
     */
    private String formatFileSize(Long size) {
        // A missing size gives an empty label instead of throwing.
        if (size == null) {
            return "";
        }
        // Each unit applies while the size is below the next power of 1024. Examples: 500 gives
        // "500B", 1536 gives "1.50KB", and exactly 1048576 goes to the next branch as "1.00MB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Two decimals, with String.format using the default locale, e.g. 2048 / 1024.0 gives
            // "2.00KB".
            return String.format("%.2fKB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2fMB", size / (1024.0 * 1024));
        } else {
            // Sizes of 1073741824 bytes and up end here, e.g. 3221225472 gives "3.00GB"; there is
            // no larger unit.
            return String.format("%.2fGB", size / (1024.0 * 1024 * 1024));
        }
    }
}
