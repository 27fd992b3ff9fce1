/*
 * Manages tags inside tag groups: listing a group's tags, creating, renaming, deleting and
 * changing status. Tags carry no department of their own, so permission is always taken from the
 * owning group. A lecturer may act only on tags whose group belongs to their department. Each
 * public method authorizes through checkGroupPermission, directly or via getAndCheckPermission,
 * before it reads or writes tags.
 */
package com.dradatro.training.module.knowledge_resource.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.knowledge_resource.dto.request.TagCreateDTO;
import com.dradatro.training.module.knowledge_resource.dto.request.TagUpdateDTO;
import com.dradatro.training.module.knowledge_resource.dto.response.TagVO;
import com.dradatro.training.module.knowledge_resource.entity.KrTag;
import com.dradatro.training.module.knowledge_resource.entity.KrTagGroup;
import com.dradatro.training.module.knowledge_resource.mapper.KrMaterialTagMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrTagGroupMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrTagMapper;
import com.dradatro.training.module.knowledge_resource.service.KrTagService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 标签 Service 实现
 *
 * @see KrTagService
 * @see KrTagMapper
 */
@Service
@RequiredArgsConstructor
public class KrTagServiceImpl implements KrTagService {

    private final KrTagMapper tagMapper;
    private final KrTagGroupMapper tagGroupMapper;
    private final KrMaterialTagMapper materialTagMapper;

    /**
     * 根据组 ID 查询标签列表。
     *
     * <p>校验所属标签组的数据权限（防止讲师越权查询其他部门标签）。</p>
     *
     * @param groupId 标签组 ID
     * @return 标签列表（按 sortOrder 升序）
     */
    @Override
    public List<TagVO> listByGroup(Long groupId) {
        // The group must exist even for listing, so an unknown group ID gives DATA_NOT_FOUND
        // instead of an empty list.
        checkGroupPermission(groupId);

        // No status filter is applied, so tags with status 0 are listed too, sorted by sortOrder
        // ascending.
        List<KrTag> list = tagMapper.selectList(new LambdaQueryWrapper<KrTag>()
                .eq(KrTag::getGroupId, groupId)
                .orderByAsc(KrTag::getSortOrder));
        return list.stream().map(this::toVO).collect(Collectors.toList());
    }

    /**
     * 创建标签。
     *
     * @param dto 创建请求体
     * @return 新标签 ID
     */
    @Override
    public Long create(TagCreateDTO dto) {
        // The target group is authorized before insert; the new tag starts at status 1 whatever
        // the group's own status is.
        checkGroupPermission(dto.getGroupId());

        KrTag tag = new KrTag();
        tag.setName(dto.getName());
        tag.setGroupId(dto.getGroupId());
        tag.setStatus(1);
        tagMapper.insert(tag);
        return tag.getId();
    }

    /**
     * 更新标签名称。
     *
     * @param id  标签 ID
     * @param dto 更新请求体
     */
    @Override
    public void update(Long id, TagUpdateDTO dto) {
        // Only the name changes; the tag stays in its group.
        KrTag tag = getAndCheckPermission(id);
        tag.setName(dto.getName());
        tagMapper.updateById(tag);
    }

    /**
     * 删除标签（先级联软删素材-标签关联，再删除标签）。
     *
     * @param id 标签 ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        // Associations are soft-deleted first and the tag is deleted second inside one
        // transaction, so a failure in either step rolls back both.
        getAndCheckPermission(id);
        // 级联软删标签-素材关联关系
        materialTagMapper.softDeleteByTagId(id);
        // 删除标签
        tagMapper.deleteById(id);
    }

    /**
     * 上下架标签。
     *
     * @param id     标签 ID
     * @param status 目标状态（1=上架 0=下架）
     */
    @Override
    public void changeStatus(Long id, Integer status) {
        // Only this tag's status column is updated, with no check of the group's status and no
        // cascade to associations.
        getAndCheckPermission(id);
        tagMapper.update(null,
                new LambdaUpdateWrapper<KrTag>()
                        .eq(KrTag::getId, id)
                        .set(KrTag::getStatus, status));
    }

    /**
     * 校验标签组权限（讲师仅可操作本部门）。
     *
     * @param groupId 标签组 ID
     */
    private void checkGroupPermission(Long groupId) {
        // Shared by listing, creation and, via getAndCheckPermission, every per-tag operation; any
        // role other than "LECTURER" passes after the existence check.
        KrTagGroup group = tagGroupMapper.selectById(groupId);
        if (group == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "标签组不存在");
        }
        UserContext ctx = UserContextHolder.getContext();
        if ("LECTURER".equals(ctx.getRole()) && !group.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
    }

    /**
     * 获取标签并校验权限。
     *
     * @param id 标签 ID
     * @return 标签实体
     */
    private KrTag getAndCheckPermission(Long id) {
        // The tag must exist first; the check then goes through its group, so a tag whose group
        // row is missing fails with "标签组不存在".
        KrTag tag = tagMapper.selectById(id);
        if (tag == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "标签不存在");
        }
        checkGroupPermission(tag.getGroupId());
        return tag;
    }

    private TagVO toVO(KrTag t) {
        TagVO vo = new TagVO();
        vo.setId(t.getId());
        vo.setName(t.getName());
        vo.setGroupId(t.getGroupId());
        vo.setStatus(t.getStatus());
        vo.setCreateTime(t.getCreateTime());
        return vo;
    }
}
