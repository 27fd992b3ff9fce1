/*
 * Manages department-scoped tag groups: listing, creating, renaming, deleting and switching them
 * on or off. A caller whose role is "LECTURER" is always pinned to their own department, while any
 * other role picks the department through the request. Each method that changes an existing group
 * first goes through getAndCheckPermission, which loads the group and enforces that department
 * rule. Deletion is refused while tags remain in the group, and disabling a group also disables
 * its active tags inside the same transaction. Listing turns each row into a view object that
 * carries a live tag count taken from the tag mapper.
 */
package com.dradatro.training.module.knowledge_resource.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge_resource.dto.request.TagGroupCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.TagGroupUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.TagGroupVO;
import com.dradatro.training.module.knowledge_resource.entity.KrTagGroup;
import com.dradatro.training.module.knowledge_resource.mapper.KrTagGroupMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrTagMapper;
import com.dradatro.training.module.knowledge_resource.service.KrTagGroupService;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 标签组服务实现
 */
@Service
public class KrTagGroupServiceImpl implements KrTagGroupService {

    private final KrTagGroupMapper tagGroupMapper;
    private final KrTagMapper tagMapper;

    public KrTagGroupServiceImpl(final KrTagGroupMapper tagGroupMapper, final KrTagMapper tagMapper) {
        this.tagGroupMapper = tagGroupMapper;
        this.tagMapper = tagMapper;
    }

    @Override
    public List<TagGroupVO> list(final Long departmentId) {
        UserContext ctx = UserContextHolder.getContext();
        // Groups sort by sort order ascending, and groups that share a sort order show newest
        // first.
        LambdaQueryWrapper<KrTagGroup> wrapper = new LambdaQueryWrapper<KrTagGroup>()
                .orderByAsc(KrTagGroup::getSortOrder)
                .orderByDesc(KrTagGroup::getCreateTime);

        // A lecturer's own department replaces whatever departmentId was passed in. For other
        // roles a null departmentId adds no filter, so every group is returned.
        if ("LECTURER".equals(ctx.getRole())) {
            wrapper.eq(KrTagGroup::getDepartmentId, ctx.getDepartmentId());
        } else if (departmentId != null) {
            wrapper.eq(KrTagGroup::getDepartmentId, departmentId);
        }

        // toVO runs one count query per group, so a list of n groups costs n + 1 queries.
        return tagGroupMapper.selectList(wrapper).stream()
                .map(this::toVO).collect(Collectors.toList());
    }

    @Override
    public Long create(final TagGroupCreateDTO dto) {
        UserContext ctx = UserContextHolder.getContext();
        KrTagGroup group = new KrTagGroup();
        group.setName(dto.getName());
        group.setCreatorId(ctx.getUserId());
        // New groups start at status 1, the same value changeStatus treats as active when it looks
        // for tags.
        group.setStatus(1);

        // Lecturers cannot choose a department. Any other role must supply one in the DTO, or the
        // call fails with BAD_REQUEST before anything is inserted.
        if ("LECTURER".equals(ctx.getRole())) {
            group.setDepartmentId(ctx.getDepartmentId());
        } else {
            if (dto.getDepartmentId() == null) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "管理员创建标签组时须选择所属部门");
            }
            group.setDepartmentId(dto.getDepartmentId());
        }

        tagGroupMapper.insert(group);
        // The insert is expected to write the generated key back into the entity, and that key is
        // what gets returned.
        return group.getId();
    }

    @Override
    public void update(final Long id, final TagGroupUpdateDTO dto) {
        // The existence and department checks run before anything is written, and only the name is
        // changed.
        KrTagGroup group = getAndCheckPermission(id);
        group.setName(dto.getName());
        tagGroupMapper.updateById(group);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(final Long id) {
        // The returned group is not needed here; the call is made only so that it can throw
        // not-found or forbidden.
        getAndCheckPermission(id);

        // 检查是否有下属标签
        int tagCount = tagMapper.countByGroupId(id);
        // For example, a group with 3 tags fails with a message reporting 3, and the group row is
        // left untouched.
        if (tagCount > 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST,
                    "标签组下还有 " + tagCount + " 个标签，请先删除所有标签后再操作");
        }

        tagGroupMapper.deleteById(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeStatus(final Long id, final Integer status) {
        getAndCheckPermission(id);
        // Only status 0 cascades to tags; setting 1 re-enables the group alone. A null status
        // fails while unboxing.
        if (status == 0) {
            // 停用标签组时同步停用下属标签
            long activeTagCount = tagMapper.selectCount(
                    new LambdaQueryWrapper<com.dradatro.training.module.knowledge_resource.entity.KrTag>()
                            .eq(com.dradatro.training.module.knowledge_resource.entity.KrTag::getGroupId, id)
                            .eq(com.dradatro.training.module.knowledge_resource.entity.KrTag::getStatus, 1));
            // When no tags are active the update is skipped. Otherwise it runs in the same
            // transaction as the group update, so a failure rolls both back.
            if (activeTagCount > 0) {
                tagMapper.update(null,
                        new LambdaUpdateWrapper<com.dradatro.training.module.knowledge_resource.entity.KrTag>()
                                .eq(com.dradatro.training.module.knowledge_resource.entity.KrTag::getGroupId, id)
                                .eq(com.dradatro.training.module.knowledge_resource.entity.KrTag::getStatus, 1)
                                .set(com.dradatro.training.module.knowledge_resource.entity.KrTag::getStatus, 0));
            }
        }
        // The status value is written as given, with no range check.
        tagGroupMapper.update(null,
                new LambdaUpdateWrapper<KrTagGroup>()
                        .eq(KrTagGroup::getId, id)
                        .set(KrTagGroup::getStatus, status));
    }

    /**
     * Roles other than "LECTURER" pass for groups in any department.
     */
    private KrTagGroup getAndCheckPermission(final Long id) {
        KrTagGroup group = tagGroupMapper.selectById(id);
        if (group == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "标签组不存在");
        }
        UserContext ctx = UserContextHolder.getContext();
        if ("LECTURER".equals(ctx.getRole()) && !group.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
        return group;
    }

    private TagGroupVO toVO(final KrTagGroup g) {
        TagGroupVO vo = new TagGroupVO();
        vo.setId(g.getId());
        vo.setName(g.getName());
        vo.setDepartmentId(g.getDepartmentId());
        vo.setCreatorId(g.getCreatorId());
        vo.setStatus(g.getStatus());
        vo.setCreateTime(g.getCreateTime());
        // This is the same count that delete uses to block removal.
        vo.setTagCount(tagMapper.countByGroupId(g.getId()));
        return vo;
    }
}
