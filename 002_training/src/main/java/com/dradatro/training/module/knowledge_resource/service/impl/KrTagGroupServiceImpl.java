/*
 * Manages tag groups per department: listing with tag counts, creating, renaming, deleting only
 * when no tags remain, and status changes that cascade down to tags. The caller comes from
 * UserContextHolder. Role "LECTURER" is pinned to its own department for reads and writes, while
 * other roles may read across departments and must name a department when creating. Existing
 * groups are loaded and authorized through getAndCheckPermission before any change, and tag counts
 * and cascades go through the tag mapper.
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
import com.dradatro.training.module.knowledge_resource.entity.KrTag;
import com.dradatro.training.module.knowledge_resource.entity.KrTagGroup;
import com.dradatro.training.module.knowledge_resource.mapper.KrTagGroupMapper;
import com.dradatro.training.module.knowledge_resource.mapper.KrTagMapper;
import com.dradatro.training.module.knowledge_resource.service.KrTagGroupService;

import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 标签组 Service 实现
 *
 * <p>数据权限：讲师仅可操作本部门数据，管理员可操作全部数据。</p>
 *
 * @see KrTagGroupService
 * @see KrTagGroupMapper
 */
@Service
@RequiredArgsConstructor
public class KrTagGroupServiceImpl implements KrTagGroupService {

    private final KrTagGroupMapper tagGroupMapper;
    private final KrTagMapper tagMapper;

    /**
     * 查询标签组列表。
     *
     * <p>讲师身份：自动加 departmentId = 本部门过滤；管理员：按传入 departmentId 过滤（可为 null）。</p>
     *
     * @param departmentId 管理员可传，讲师忽略
     * @return 标签组列表（含标签数量）
     */
    @Override
    public List<TagGroupVO> list(Long departmentId) {
        UserContext ctx = UserContextHolder.getContext();

        // Groups are sorted by sortOrder ascending, and groups with equal sortOrder are sorted
        // newest first by createTime.
        LambdaQueryWrapper<KrTagGroup> wrapper = new LambdaQueryWrapper<KrTagGroup>()
                .orderByAsc(KrTagGroup::getSortOrder)
                .orderByDesc(KrTagGroup::getCreateTime);

        // 讲师身份：仅查看本部门标签组
        if ("LECTURER".equals(ctx.getRole())) {
            // For a lecturer the departmentId argument is ignored entirely, so it cannot widen the
            // result to another department.
            wrapper.eq(KrTagGroup::getDepartmentId, ctx.getDepartmentId());
        } else if (departmentId != null) {
            wrapper.eq(KrTagGroup::getDepartmentId, departmentId);
        }
        // 管理员且 departmentId 为 null：不过滤，返回全部

        List<KrTagGroup> groups = tagGroupMapper.selectList(wrapper);
        // toVO runs one count query per group, so listing N groups issues N+1 queries.
        return groups.stream().map(this::toVO).collect(Collectors.toList());
    }

    /**
     * 创建标签组。
     *
     * <p>讲师：departmentId 自动取自当前用户；管理员：需在 DTO 中指定 departmentId。</p>
     *
     * @param dto 创建请求体
     * @return 新标签组 ID
     */
    @Override
    public Long create(TagGroupCreateDTO dto) {
        UserContext ctx = UserContextHolder.getContext();

        KrTagGroup group = new KrTagGroup();
        group.setName(dto.getName());
        group.setCreatorId(ctx.getUserId());
        // New groups start active with status 1.
        group.setStatus(1);

        // A lecturer's group always belongs to the lecturer's department, whatever the request
        // body carries.
        if ("LECTURER".equals(ctx.getRole())) {
            group.setDepartmentId(ctx.getDepartmentId());
        } else {
            // For other roles a missing department is rejected rather than taken from the caller's
            // context.
            if (dto.getDepartmentId() == null) {
                throw new BusinessException(ResultCode.BAD_REQUEST,
                        "管理员创建标签组时须选择所属部门");
            }
            group.setDepartmentId(dto.getDepartmentId());
        }

        tagGroupMapper.insert(group);
        // MyBatis-Plus insert fills the generated ID into the entity, which is what this method
        // returns.
        return group.getId();
    }

    /**
     * 更新标签组名称。
     *
     * @param id  标签组 ID
     * @param dto 更新请求体
     */
    @Override
    public void update(Long id, TagGroupUpdateDTO dto) {
        KrTagGroup group = getAndCheckPermission(id);
        // Only the name is changed; department, creator and status keep their stored values.
        group.setName(dto.getName());
        tagGroupMapper.updateById(group);
    }

    /**
     * 删除标签组。
     *
     * <p>标签组下存在标签时阻止删除，须先删除所有标签。</p>
     *
     * @param id 标签组 ID
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(Long id) {
        getAndCheckPermission(id);

        // 检查组下是否存在标签
        int tagCount = tagMapper.countByGroupId(id);
        // A group is deleted only when its tag count is zero; with 3 tags the message reports 3
        // and nothing is removed.
        if (tagCount > 0) {
            throw new BusinessException(ResultCode.BAD_REQUEST,
                    "标签组下还有 " + tagCount + " 个标签，请先删除所有标签后再操作");
        }

        tagGroupMapper.deleteById(id);
    }

    /**
     * 上下架标签组。
     *
     * <p>下架时同步下架组下所有 status=1 的标签（级联）；上架时不恢复。</p>
     *
     * @param id     标签组 ID
     * @param status 目标状态（1=上架 0=下架）
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void changeStatus(Long id, Integer status) {
        getAndCheckPermission(id);

        // 下架时级联下架所有 status=1 的子标签
        if (status == 0) {
            // Only status 0 triggers the cascade; setting status 1 re-enables the group but leaves
            // its tags at 0. The count first skips the update when no tag is enabled.
            long enabledCount = tagMapper.selectCount(new LambdaQueryWrapper<KrTag>()
                    .eq(KrTag::getGroupId, id)
                    .eq(KrTag::getStatus, 1));
            if (enabledCount > 0) {
                // Only tags currently at 1 are switched to 0. Because the method is transactional,
                // a failure in the group update below also rolls back this tag change.
                tagMapper.update(null, new LambdaUpdateWrapper<KrTag>()
                        .eq(KrTag::getGroupId, id)
                        .eq(KrTag::getStatus, 1)
                        .set(KrTag::getStatus, 0));
            }
        }

        // The group's status is written as given, for any value, after the optional cascade.
        tagGroupMapper.update(null,
                new LambdaUpdateWrapper<KrTagGroup>()
                        .eq(KrTagGroup::getId, id)
                        .set(KrTagGroup::getStatus, status));
    }

    /**
     * 获取标签组并校验数据权限。
     *
     * <p>讲师跨部门操作时抛出 FORBIDDEN；管理员无限制。</p>
     *
     * @param id 标签组 ID
     * @return 标签组实体
     */
    private KrTagGroup getAndCheckPermission(Long id) {
        // A missing group fails with DATA_NOT_FOUND before the role check runs.
        KrTagGroup group = tagGroupMapper.selectById(id);
        if (group == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "标签组不存在");
        }
        UserContext ctx = UserContextHolder.getContext();
        // Only the "LECTURER" role is compared by department; every other role passes unchecked.
        if ("LECTURER".equals(ctx.getRole()) && !group.getDepartmentId().equals(ctx.getDepartmentId())) {
            throw new BusinessException(ResultCode.FORBIDDEN, "无权操作其他部门的资源");
        }
        return group;
    }

    /**
     * 实体转 VO，并查询关联标签数量。
     *
     * @param g 标签组实体
     * @return 标签组 VO（持有 tagCount）
     */
    private TagGroupVO toVO(KrTagGroup g) {
        TagGroupVO vo = new TagGroupVO();
        vo.setId(g.getId());
        vo.setName(g.getName());
        vo.setDepartmentId(g.getDepartmentId());
        vo.setCreatorId(g.getCreatorId());
        vo.setStatus(g.getStatus());
        vo.setCreateTime(g.getCreateTime());
        // 统计组下标签数
        vo.setTagCount(tagMapper.countByGroupId(g.getId()));
        return vo;
    }
}
