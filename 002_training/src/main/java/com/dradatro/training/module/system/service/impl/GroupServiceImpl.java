/*
 * Manages the groups that sit under departments, using the generic MyBatis-Plus service for
 * storage and two extra mappers for cross-table checks. Listing and detail both build their views
 * through convertToVO, which runs one department lookup per group to fill in the department name.
 * Create and update check that the department exists and that the name is unique within it. Create
 * also caps each department at 10 groups. Delete is refused while any user still points at the
 * group, and every write rolls back on any exception.
 */
package com.dradatro.training.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.dto.GroupDTO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.GroupMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.system.service.GroupService;
import com.dradatro.training.module.system.vo.GroupVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class GroupServiceImpl extends ServiceImpl<GroupMapper, Group> implements GroupService {

    /**
     * Used both to confirm that a department exists before a write and to look up department names
     * for views.
     */
    private final DepartmentMapper departmentMapper;
    /**
     * Only deleteGroup uses this, to count the users still assigned to a group.
     */
    private final UserMapper userMapper;

    @Override
    public List<GroupVO> listGroups(Long departmentId) {
        LambdaQueryWrapper<Group> queryWrapper = new LambdaQueryWrapper<>();
        // A null departmentId adds no filter, so the query returns groups from every department.
        if (departmentId != null) {
            queryWrapper.eq(Group::getDepartmentId, departmentId);
        }
        // Sorting on id after sortOrder gives groups that share a sort order a fixed relative
        // order.
        queryWrapper.orderByAsc(Group::getSortOrder, Group::getId);

        List<Group> groups = this.list(queryWrapper);
        List<GroupVO> voList = new ArrayList<>();
        for (Group group : groups) {
            // Each conversion issues its own department select, so listing N groups costs up to N
            // extra queries.
            voList.add(convertToVO(group));
        }
        return voList;
    }

    @Override
    public GroupVO getGroupDetail(Long id) {
        Group group = this.getById(id);
        if (group == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "小组不存在");
        }
        return convertToVO(group);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createGroup(GroupDTO dto) {
        // 校验部门是否存在
        Department department = departmentMapper.selectById(dto.getDepartmentId());
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 校验同一部门下名称不能重复
        LambdaQueryWrapper<Group> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Group::getDepartmentId, dto.getDepartmentId())
                .eq(Group::getName, dto.getName());
        // Any existing row with the same department and name rejects the create.
        if (this.count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该部门下已存在同名小组");
        }

        // 校验同一部门下小组数量不能超过10个
        LambdaQueryWrapper<Group> countWrapper = new LambdaQueryWrapper<>();
        countWrapper.eq(Group::getDepartmentId, dto.getDepartmentId());
        // The count is taken before the insert, so with 9 groups the create passes and makes 10,
        // while with 10 the eleventh is rejected.
        if (this.count(countWrapper) >= 10) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "每个部门最多只能创建10个小组");
        }

        Group group = new Group();
        group.setName(dto.getName());
        group.setDepartmentId(dto.getDepartmentId());
        // A missing sort order becomes 0, which places the group ahead of any positive sort order
        // in listGroups.
        group.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);
        this.save(group);

        // MyBatis-Plus writes the generated key back into the entity on save, so the id is
        // available here.
        return group.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateGroup(GroupDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "小组ID不能为空");
        }

        Group group = this.getById(dto.getId());
        if (group == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "小组不存在");
        }

        // 如果修改了部门，校验部门是否存在
        if (dto.getDepartmentId() != null) {
            Department department = departmentMapper.selectById(dto.getDepartmentId());
            if (department == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
            }
        }

        // 校验同一部门下名称不能重复（排除自己）
        Long departmentId = dto.getDepartmentId() != null ? dto.getDepartmentId() : group.getDepartmentId();
        // Uniqueness is checked in the department the group will end up in: the DTO's department
        // when one is given, otherwise its current one. Excluding the group's own id lets it keep
        // its current name.
        LambdaQueryWrapper<Group> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(Group::getDepartmentId, departmentId)
                .eq(Group::getName, dto.getName())
                .ne(Group::getId, dto.getId());
        if (this.count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该部门下已存在同名小组");
        }

        // 更新字段
        group.setName(dto.getName());
        // The name above is copied unconditionally, but department and sort order keep their
        // stored values when the DTO leaves them null.
        if (dto.getDepartmentId() != null) {
            group.setDepartmentId(dto.getDepartmentId());
        }
        if (dto.getSortOrder() != null) {
            group.setSortOrder(dto.getSortOrder());
        }

        this.updateById(group);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteGroup(Long id) {
        Group group = this.getById(id);
        if (group == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "小组不存在");
        }

        // 校验小组下是否有员工
        LambdaQueryWrapper<User> userQuery = new LambdaQueryWrapper<>();
        userQuery.eq(User::getGroupId, id);
        // Counts users whose groupId equals the group being deleted.
        Long count = userMapper.selectCount(userQuery);
        // Even one assigned user blocks the delete with DATA_REFERENCED.
        if (count > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该小组下存在员工，无法删除");
        }

        this.removeById(id);
    }

    private GroupVO convertToVO(Group group) {
        // All fields are copied straight from the entity except the department name, which needs a
        // separate lookup.
        GroupVO vo = new GroupVO();
        vo.setId(group.getId());
        vo.setName(group.getName());
        vo.setDepartmentId(group.getDepartmentId());
        vo.setSortOrder(group.getSortOrder());
        vo.setCreateTime(group.getCreateTime());

        // 获取部门名称
        if (group.getDepartmentId() != null) {
            Department department = departmentMapper.selectById(group.getDepartmentId());
            // If the department row is gone, the view is still returned with departmentName left
            // unset rather than failing.
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }

        return vo;
    }
}
