/*
 * Manages departments, which sit under a center and are referenced by groups, users, lecturer
 * profiles and lecturer levels. Create and update confirm that the target center exists, keep
 * names unique within a center and cap each center at eight departments. Delete is refused while
 * any of those four dependent kinds still references the department. Every view is built by
 * convertToVO, which looks up the center name with one query per department and, for the detail
 * view only, lists the department's groups through the group service. The write methods are
 * transactional and roll back on any exception.
 */
package com.dradatro.training.module.system.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.dto.DepartmentDTO;
import com.dradatro.training.module.system.entity.Center;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.entity.Lecturer;
import com.dradatro.training.module.system.entity.LecturerLevel;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.CenterMapper;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.GroupMapper;
import com.dradatro.training.module.system.mapper.LecturerLevelMapper;
import com.dradatro.training.module.system.mapper.LecturerMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.system.service.DepartmentService;
import com.dradatro.training.module.system.service.GroupService;
import com.dradatro.training.module.system.vo.DepartmentVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 部门服务实现类 (MyBatis-Plus版)
 */
@Service
@RequiredArgsConstructor
public class DepartmentServiceImpl extends ServiceImpl<DepartmentMapper, Department> implements DepartmentService {

    /**
     * 中心Mapper（用于校验中心存在性）
     */
    private final CenterMapper centerMapper;

    /**
     * 小组Mapper（用于检查是否有小组）
     */
    private final GroupMapper groupMapper;

    /**
     * 用户Mapper（用于检查是否有员工）
     */
    private final UserMapper userMapper;

    /**
     * 讲师Mapper（用于检查是否有讲师档案）
     */
    private final LecturerMapper lecturerMapper;

    /**
     * 讲师等级Mapper（用于检查是否有讲师等级）
     */
    private final LecturerLevelMapper lecturerLevelMapper;

    /**
     * 小组Service（用于获取小组列表）
     */
    @Lazy
    private final GroupService groupService;

    @Override
    public List<DepartmentVO> listDepartments(Long centerId) {
        // A null centerId adds no filter, so the result covers departments from every center.
        LambdaQueryWrapper<Department> queryWrapper = new LambdaQueryWrapper<>();

        // 添加中心筛选条件
        if (centerId != null) {
            queryWrapper.eq(Department::getCenterId, centerId);
        }

        // Sorts by sort order, then by id, giving a stable order for ties; a center's detail view
        // shows its departments in this order.
        queryWrapper.orderByAsc(Department::getSortOrder, BaseEntity::getId);

        List<Department> departments = list(queryWrapper);
        List<DepartmentVO> voList = new ArrayList<>();

        for (Department department : departments) {
            // Each conversion issues one center lookup, so listing n departments costs n + 1
            // queries, and groups are not loaded.
            voList.add(convertToVO(department, false));
        }

        return voList;
    }

    @Override
    public DepartmentVO getDepartmentDetail(Long id) {
        Department department = getById(id);
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "部门不存在");
        }
        return convertToVO(department, true);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createDepartment(DepartmentDTO dto) {
        // 检查中心是否存在
        Center center = centerMapper.selectById(dto.getCenterId());
        // An unknown center id fails here, before the name and count checks run.
        if (center == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属中心不存在");
        }

        // 检查名称是否重复（同一中心内）
        LambdaQueryWrapper<Department> queryWrapper = new LambdaQueryWrapper<>();
        // Names only need to be unique within one center; the same name may exist under different
        // centers.
        queryWrapper.eq(Department::getCenterId, dto.getCenterId())
                   .eq(Department::getName, dto.getName());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该中心下已存在同名部门");
        }

        // 检查部门数量限制（每个中心最多8个部门）
        LambdaQueryWrapper<Department> countQuery = new LambdaQueryWrapper<>();
        countQuery.eq(Department::getCenterId, dto.getCenterId());
        long count = count(countQuery);
        // The count is taken before the insert. With 7 existing departments the new one becomes
        // the eighth; with 8 existing, a ninth is rejected. The name check runs first, so a
        // duplicate name in a full center reports DATA_EXISTS rather than the limit error.
        if (count >= 8) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "每个中心最多只能创建8个部门");
        }

        // 创建部门
        Department department = new Department();
        department.setName(dto.getName());
        department.setCenterId(dto.getCenterId());
        department.setSortOrder(dto.getSortOrder() != null ? dto.getSortOrder() : 0);

        save(department);
        return department.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateDepartment(DepartmentDTO dto) {
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "部门ID不能为空");
        }

        Department department = getById(dto.getId());
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "部门不存在");
        }

        // 检查中心是否存在
        if (dto.getCenterId() != null) {
            // A supplied center id must exist. The limit applies only when that id differs from
            // the current center, because staying in the same center adds nothing to its count.
            // For example, moving into a center that already has 8 departments fails, while moving
            // into one with 7 leaves it at 8.
            Center center = centerMapper.selectById(dto.getCenterId());
            if (center == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属中心不存在");
            }
            // 移入其他中心时同样受每个中心最多8个部门的限制
            if (!dto.getCenterId().equals(department.getCenterId())
                    && count(new LambdaQueryWrapper<Department>().eq(Department::getCenterId, dto.getCenterId())) >= 8) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "每个中心最多只能创建8个部门");
            }
        }

        // 确定要使用的中心ID
        Long centerId = dto.getCenterId() != null ? dto.getCenterId() : department.getCenterId();

        // 检查名称是否重复（同一中心内，排除自己）
        LambdaQueryWrapper<Department> queryWrapper = new LambdaQueryWrapper<>();
        // The name check uses the resolved center: the new one when moving, the current one
        // otherwise. The ne on id keeps this department from matching itself.
        queryWrapper.eq(Department::getCenterId, centerId)
                   .eq(Department::getName, dto.getName())
                   .ne(BaseEntity::getId, dto.getId());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.DATA_EXISTS, "该中心下已存在同名部门");
        }

        // 更新部门
        department.setName(dto.getName());
        // A null center id or a null sort order keeps the stored value, while the name is always
        // overwritten from the dto.
        if (dto.getCenterId() != null) {
            department.setCenterId(dto.getCenterId());
        }
        if (dto.getSortOrder() != null) {
            department.setSortOrder(dto.getSortOrder());
        }

        updateById(department);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteDepartment(Long id) {
        Department department = getById(id);
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "部门不存在");
        }

        // 检查是否有下级小组
        LambdaQueryWrapper<Group> groupQuery = new LambdaQueryWrapper<>();
        groupQuery.eq(Group::getDepartmentId, id);
        // The checks run in a fixed order: groups, users, lecturer profiles, then lecturer levels.
        // The first match decides which error the caller sees.
        if (groupMapper.selectCount(groupQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该部门下存在小组，无法删除");
        }

        // 检查是否有员工
        LambdaQueryWrapper<User> userQuery = new LambdaQueryWrapper<>();
        userQuery.eq(User::getDepartmentId, id);
        if (userMapper.selectCount(userQuery) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED, "该部门下存在员工，无法删除");
        }

        // 检查是否有讲师档案
        if (lecturerMapper.selectCount(new LambdaQueryWrapper<Lecturer>()
                .eq(Lecturer::getDepartmentId, id)) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED,
                    "该部门下存在讲师档案，请先删除讲师后再操作");
        }

        // 检查是否有讲师等级
        if (lecturerLevelMapper.selectCount(new LambdaQueryWrapper<LecturerLevel>()
                .eq(LecturerLevel::getDepartmentId, id)) > 0) {
            throw new BusinessException(ResultCode.DATA_REFERENCED,
                    "该部门下存在讲师等级，请先删除等级后再操作");
        }

        // Reached only when none of the four dependent tables has a row referencing this
        // department.
        removeById(id);
    }

    /**
     * 转换为VO
     */
    private DepartmentVO convertToVO(Department department, boolean includeChildren) {
        DepartmentVO vo = new DepartmentVO();
        vo.setId(department.getId());
        vo.setName(department.getName());
        vo.setCenterId(department.getCenterId());
        vo.setSortOrder(department.getSortOrder());
        vo.setCreateTime(department.getCreateTime());

        // 填充中心名称
        if (department.getCenterId() != null) {
            // Runs once per department converted. A center that no longer exists leaves centerName
            // null instead of failing.
            Center center = centerMapper.selectById(department.getCenterId());
            if (center != null) {
                vo.setCenterName(center.getName());
            }
        }

        if (includeChildren) {
            // Only the detail view fills in groups, delegating to the group listing filtered by
            // this department.
            vo.setGroups(groupService.listGroups(department.getId()));
        }

        return vo;
    }
}
