/*
 * Manages user accounts: paged and filtered search, detail, create, update, delete, enable,
 * disable and password reset, plus lists of enabled users by department, group or role. User rows
 * are read and written through the inherited ServiceImpl methods on UserMapper. The department and
 * group mappers check references and supply display names, and the lecturer mapper keeps the
 * linked Lecturer row in step. Department scoping comes from the per-request UserContext: a caller
 * whose role is LECTURER has queries narrowed to its own department, or is refused with FORBIDDEN
 * for another one, while other roles are not restricted. Every returned user passes through
 * convertToVO.
 */
package com.dradatro.training.module.system.service.impl;

import cn.hutool.core.util.StrUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.UserRole;
import com.dradatro.training.common.enums.UserStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.module.system.dto.PasswordDTO;
import com.dradatro.training.module.system.dto.UserDTO;
import com.dradatro.training.module.system.dto.UserQueryDTO;
import com.dradatro.training.module.system.entity.Department;
import com.dradatro.training.module.system.entity.Group;
import com.dradatro.training.module.system.entity.Lecturer;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.DepartmentMapper;
import com.dradatro.training.module.system.mapper.GroupMapper;
import com.dradatro.training.module.system.mapper.LecturerMapper;
import com.dradatro.training.module.system.mapper.UserMapper;
import com.dradatro.training.module.system.service.UserService;
import com.dradatro.training.module.system.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 用户服务实现类
 */
@Service
@RequiredArgsConstructor
public class UserServiceImpl extends ServiceImpl<UserMapper, User> implements UserService {

    /**
     * Used only for existence checks and name lookups. Users themselves go through the inherited
     * service methods.
     */
    private final DepartmentMapper departmentMapper;
    private final GroupMapper groupMapper;
    private final LecturerMapper lecturerMapper;
    /**
     * Hashes passwords on create, update and reset, so the entity is only ever given the encoded
     * value here.
     */
    private final PasswordEncoder passwordEncoder;

    @Override
    public PageResult<UserVO> pageUsers(UserQueryDTO queryDTO) {
        Page<User> page = queryDTO.toPage();
        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();

        // 部门隔离：讲师只能查询自己部门的用户
        applyDepartmentIsolation(queryWrapper);

        // 关键词搜索（用户名、真实姓名、手机号）
        if (StrUtil.isNotBlank(queryDTO.getKeyword())) {
            // and(...) wraps the three likes in one bracket so the ORs cannot escape the other AND
            // filters. For example, keyword 138 matches any username, real name or phone
            // containing 138, and a lecturer still sees only their own department.
            queryWrapper.and(w -> w.like(User::getUsername, queryDTO.getKeyword())
                    .or().like(User::getRealName, queryDTO.getKeyword())
                    .or().like(User::getPhone, queryDTO.getKeyword()));
        }

        // 部门筛选
        if (queryDTO.getDepartmentId() != null) {
            queryWrapper.eq(User::getDepartmentId, queryDTO.getDepartmentId());
        }

        // 小组筛选
        if (queryDTO.getGroupId() != null) {
            queryWrapper.eq(User::getGroupId, queryDTO.getGroupId());
        }

        // 角色筛选
        if (StrUtil.isNotBlank(queryDTO.getRole())) {
            // valueOf needs the exact enum constant name. Any other text throws
            // IllegalArgumentException rather than filtering to nothing.
            queryWrapper.eq(User::getRole, UserRole.valueOf(queryDTO.getRole()));
        }

        // 状态筛选
        if (StrUtil.isNotBlank(queryDTO.getStatus())) {
            queryWrapper.eq(User::getStatus, UserStatus.valueOf(queryDTO.getStatus()));
        }

        // Newest accounts come first.
        queryWrapper.orderByDesc(User::getCreateTime);

        // page runs the paged query, and result carries the records of that page together with its
        // totals. Those records are then converted one by one.
        Page<User> result = page(page, queryWrapper);
        List<UserVO> voList = new ArrayList<>();
        for (User user : result.getRecords()) {
            voList.add(convertToVO(user));
        }

        return PageResult.of(result, voList);
    }

    @Override
    public UserVO getUserDetail(Long id) {
        User user = getById(id);
        // Existence is checked before department access, so a missing id reports USER_NOT_FOUND
        // even to a lecturer of another department.
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }
        // 验证部门权限
        checkDepartmentAccess(user.getDepartmentId());
        return convertToVO(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long createUser(UserDTO dto) {
        // 1. 验证用户名是否已存在
        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();
        // Usernames must be unique among all users. Every check runs before anything is written,
        // so a failure leaves nothing to roll back.
        queryWrapper.eq(User::getUsername, dto.getUsername());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.USER_EXISTS);
        }

        // 2. 验证手机号是否已存在
        if (StrUtil.isNotBlank(dto.getPhone())) {
            // Phone uniqueness is only checked when a phone is given. Blank phones may repeat.
            LambdaQueryWrapper<User> phoneQuery = new LambdaQueryWrapper<>();
            phoneQuery.eq(User::getPhone, dto.getPhone());
            if (count(phoneQuery) > 0) {
                throw new BusinessException(ResultCode.PHONE_EXISTS);
            }
        }

        // 3. 验证部门是否存在
        Department department = departmentMapper.selectById(dto.getDepartmentId());
        // A department is required. An id with no department row stops creation with
        // DATA_NOT_FOUND.
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 4. 验证小组是否存在
        if (dto.getGroupId() != null) {
            Group group = groupMapper.selectById(dto.getGroupId());
            if (group == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属小组不存在");
            }
            // 验证小组属于所选部门
            if (!group.getDepartmentId().equals(dto.getDepartmentId())) {
                // The group must sit under the chosen department. A group of department 5 sent
                // with departmentId 7 is rejected.
                throw new BusinessException(ResultCode.BAD_REQUEST, "小组不属于该部门");
            }
        }

        // 5. 创建用户
        User user = new User();
        user.setUsername(dto.getUsername());
        // 密码加密存储
        if (StrUtil.isBlank(dto.getPassword())) {
            // Password blankness is checked only on create, after the lookups. On update a blank
            // password means the old one is kept.
            throw new BusinessException(ResultCode.BAD_REQUEST, "密码不能为空");
        }
        user.setPassword(passwordEncoder.encode(dto.getPassword()));
        user.setRealName(dto.getRealName());
        user.setPhone(dto.getPhone());
        user.setAvatar(dto.getAvatar());
        // A null role throws NullPointerException and an unknown name throws
        // IllegalArgumentException, both before anything is saved.
        user.setRole(UserRole.valueOf(dto.getRole()));
        user.setDepartmentId(dto.getDepartmentId());
        user.setGroupId(dto.getGroupId());
        user.setWxUserid(dto.getWxUserid());
        // New accounts always start ENABLED, and any status in the DTO is ignored here.
        user.setStatus(UserStatus.ENABLED);

        save(user);
        // save fills the generated id into the entity, and that id is returned.
        return user.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateUser(UserDTO dto) {
        // Without an id, neither the lookup nor the "exclude self" checks below could work.
        if (dto.getId() == null) {
            throw new BusinessException(ResultCode.BAD_REQUEST, "用户ID不能为空");
        }

        User user = getById(dto.getId());
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // 1. 验证用户名是否重复（排除自己）
        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();
        // ne leaves this user out, so keeping one's own username does not count as a duplicate.
        queryWrapper.eq(User::getUsername, dto.getUsername())
                .ne(User::getId, dto.getId());
        if (count(queryWrapper) > 0) {
            throw new BusinessException(ResultCode.USER_EXISTS);
        }

        // 2. 验证手机号是否重复（排除自己）
        if (StrUtil.isNotBlank(dto.getPhone())) {
            LambdaQueryWrapper<User> phoneQuery = new LambdaQueryWrapper<>();
            // As on create, a blank phone skips the check. Excluding this user lets the current
            // phone stay.
            phoneQuery.eq(User::getPhone, dto.getPhone())
                    .ne(User::getId, dto.getId());
            if (count(phoneQuery) > 0) {
                throw new BusinessException(ResultCode.PHONE_EXISTS);
            }
        }

        // 3. 验证部门是否存在
        Department department = departmentMapper.selectById(dto.getDepartmentId());
        if (department == null) {
            throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属部门不存在");
        }

        // 4. 验证小组是否存在
        if (dto.getGroupId() != null) {
            Group group = groupMapper.selectById(dto.getGroupId());
            if (group == null) {
                throw new BusinessException(ResultCode.DATA_NOT_FOUND, "所属小组不存在");
            }
            // 验证小组属于所选部门
            if (!group.getDepartmentId().equals(dto.getDepartmentId())) {
                throw new BusinessException(ResultCode.BAD_REQUEST, "小组不属于该部门");
            }
        }

        // 记录原部门，用于判断部门是否变更
        Long oldDepartmentId = user.getDepartmentId();

        // 5. 更新用户信息
        user.setUsername(dto.getUsername());
        user.setRealName(dto.getRealName());
        user.setPhone(dto.getPhone());
        user.setAvatar(dto.getAvatar());
        // The role is always overwritten from the DTO, so update needs a valid role just as create
        // does.
        user.setRole(UserRole.valueOf(dto.getRole()));
        user.setDepartmentId(dto.getDepartmentId());
        user.setGroupId(dto.getGroupId());
        user.setWxUserid(dto.getWxUserid());
        // A blank status keeps the current one. Any other value must name a UserStatus constant.
        if (StrUtil.isNotBlank(dto.getStatus())) {
            user.setStatus(UserStatus.valueOf(dto.getStatus()));
        }

        // 如果提供了新密码，则更新密码
        if (StrUtil.isNotBlank(dto.getPassword())) {
            // A blank password keeps the stored hash. Only a non-blank one is re-encoded.
            user.setPassword(passwordEncoder.encode(dto.getPassword()));
        }

        // 如果更改了部门，同步更新讲师表的部门信息
        if (dto.getDepartmentId() != null && !dto.getDepartmentId().equals(oldDepartmentId)) {
            // Runs only when the department really changes. A user without a Lecturer row is
            // skipped. The lecturer's level is cleared along with the move.
            Lecturer lecturer = lecturerMapper.selectOne(
                    new LambdaQueryWrapper<Lecturer>().eq(Lecturer::getUserId, dto.getId()));
            if (lecturer != null) {
                lecturer.setDepartmentId(dto.getDepartmentId());
                // 部门变更后清空讲师等级
                lecturer.setLevelId(null);
                lecturerMapper.updateById(lecturer);
            }
        }

        // The user is saved last. It shares one transaction with the lecturer update, so an
        // exception in either rolls back both.
        updateById(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteUser(Long id) {
        User user = getById(id);
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }
        // The user row is removed first, then any Lecturer row with this userId. Both writes are
        // in one transaction.
        removeById(id);

        // 同时删除对应的讲师记录
        Lecturer lecturer = lecturerMapper.selectOne(
                new LambdaQueryWrapper<Lecturer>().eq(Lecturer::getUserId, id));
        if (lecturer != null) {
            lecturerMapper.deleteById(lecturer.getId());
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void enableUser(Long id) {
        User user = getById(id);
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }
        // The status is set whatever its current value, so enabling twice leaves the same state.
        // disableUser mirrors this with DISABLED.
        user.setStatus(UserStatus.ENABLED);
        updateById(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void disableUser(Long id) {
        User user = getById(id);
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }
        user.setStatus(UserStatus.DISABLED);
        updateById(user);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void resetPassword(PasswordDTO dto) {
        User user = getById(dto.getUserId());
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }

        // 密码加密存储
        user.setPassword(passwordEncoder.encode(dto.getNewPassword()));
        updateById(user);
    }

    @Override
    public List<UserVO> listUsersByDepartment(Long departmentId) {
        // 验证部门权限
        checkDepartmentAccess(departmentId);

        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();
        // Only enabled users are returned, sorted by real name. The department check above has
        // already run.
        queryWrapper.eq(User::getDepartmentId, departmentId)
                .eq(User::getStatus, UserStatus.ENABLED)
                .orderByAsc(User::getRealName);

        List<User> users = list(queryWrapper);
        List<UserVO> voList = new ArrayList<>();
        for (User user : users) {
            voList.add(convertToVO(user));
        }
        return voList;
    }

    @Override
    public List<UserVO> listUsersByGroup(Long groupId) {
        // 验证小组所属部门权限
        Group group = groupMapper.selectById(groupId);
        // If the group is not found, no department check is made and the query runs on the id as
        // given.
        if (group != null) {
            checkDepartmentAccess(group.getDepartmentId());
        }

        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(User::getGroupId, groupId)
                .eq(User::getStatus, UserStatus.ENABLED)
                .orderByAsc(User::getRealName);

        List<User> users = list(queryWrapper);
        List<UserVO> voList = new ArrayList<>();
        for (User user : users) {
            voList.add(convertToVO(user));
        }
        return voList;
    }

    @Override
    public List<UserVO> listUsersByRole(String role, Long departmentId) {
        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();
        // The role is required here. A blank or unknown role throws, unlike the optional role
        // filter in pageUsers.
        queryWrapper.eq(User::getRole, UserRole.valueOf(role))
                .eq(User::getStatus, UserStatus.ENABLED);

        // 部门隔离逻辑
        UserContext currentUser = UserContextHolder.getContext();
        // For a lecturer the departmentId argument is ignored and the caller's own department is
        // used. A lecturer with no department gets no department filter. With no context or
        // another role, the argument filters only when it is non-null.
        if (currentUser != null && UserRole.LECTURER.name().equals(currentUser.getRole())) {
            // 讲师只能查询自己部门的用户
            if (currentUser.getDepartmentId() != null) {
                queryWrapper.eq(User::getDepartmentId, currentUser.getDepartmentId());
            }
        } else if (departmentId != null) {
            // 其他角色可以按传入的部门ID筛选
            queryWrapper.eq(User::getDepartmentId, departmentId);
        }

        queryWrapper.orderByAsc(User::getRealName);

        List<User> users = list(queryWrapper);
        List<UserVO> voList = new ArrayList<>();
        for (User user : users) {
            voList.add(convertToVO(user));
        }
        return voList;
    }

    @Override
    public List<UserVO> listUsers(String role) {
        // 获取当前用户的部门ID（自动隔离）
        UserContext userContext = UserContextHolder.getContext();
        // The department always comes from the caller's context and no argument can override it.
        // The role filter is optional.
        Long departmentId = userContext.getDepartmentId();

        // 根据部门和角色查询用户
        LambdaQueryWrapper<User> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(User::getDepartmentId, departmentId)
                .eq(User::getStatus, UserStatus.ENABLED);

        if (StrUtil.isNotBlank(role)) {
            queryWrapper.eq(User::getRole, UserRole.valueOf(role));
        }

        queryWrapper.orderByAsc(User::getRealName);

        List<User> users = list(queryWrapper);
        List<UserVO> voList = new ArrayList<>();
        for (User user : users) {
            voList.add(convertToVO(user));
        }
        return voList;
    }

    // ========== 辅助方法 ==========

    /**
     * 转换为VO
     */
    private UserVO convertToVO(User user) {
        UserVO vo = new UserVO();
        vo.setId(user.getId());
        vo.setUsername(user.getUsername());
        vo.setRealName(user.getRealName());
        vo.setPhone(user.getPhone());
        vo.setAvatar(user.getAvatar());
        // Role and status are read without null checks, so every stored user must have both set.
        vo.setRole(user.getRole().name());
        vo.setRoleName(getRoleName(user.getRole()));
        vo.setDepartmentId(user.getDepartmentId());
        vo.setGroupId(user.getGroupId());
        vo.setWxUserid(user.getWxUserid());
        vo.setStatus(user.getStatus().name());
        vo.setStatusName(getStatusName(user.getStatus()));
        vo.setCreateTime(user.getCreateTime());

        // 设置部门名称
        if (user.getDepartmentId() != null) {
            // Each user costs up to two extra selects for names. A page of 10 users can add 20
            // lookups.
            Department department = departmentMapper.selectById(user.getDepartmentId());
            if (department != null) {
                vo.setDepartmentName(department.getName());
            }
        }

        // 设置小组名称
        if (user.getGroupId() != null) {
            Group group = groupMapper.selectById(user.getGroupId());
            if (group != null) {
                vo.setGroupName(group.getName());
            }
        }

        return vo;
    }

    /**
     * 获取角色名称
     */
    private String getRoleName(UserRole role) {
        // This switch expression covers every UserRole constant, so it needs no default.
        return switch (role) {
            case ADMIN -> "管理员";
            case LECTURER -> "讲师";
            case STUDENT -> "学员";
        };
    }

    /**
     * 获取状态名称
     */
    private String getStatusName(UserStatus status) {
        return switch (status) {
            case ENABLED -> "启用";
            case DISABLED -> "禁用";
        };
    }

    /**
     * 应用部门隔离（讲师只能查询自己部门的数据）
     */
    private void applyDepartmentIsolation(LambdaQueryWrapper<User> queryWrapper) {
        UserContext currentUser = UserContextHolder.getContext();
        // Only a LECTURER caller with a department narrows the query. A missing context, any other
        // role, or a lecturer without a department leaves the wrapper unchanged.
        if (currentUser != null && UserRole.LECTURER.name().equals(currentUser.getRole())) {
            if (currentUser.getDepartmentId() != null) {
                queryWrapper.eq(User::getDepartmentId, currentUser.getDepartmentId());
            }
        }
    }

    /**
     * 检查部门权限
     */
    private void checkDepartmentAccess(Long departmentId) {
        UserContext currentUser = UserContextHolder.getContext();
        if (currentUser != null && UserRole.LECTURER.name().equals(currentUser.getRole())) {
            // A lecturer passes only when the target equals their own department. A lecturer in
            // department 3 asking for 4, or for a null department, gets FORBIDDEN. A lecturer with
            // no department passes.
            if (currentUser.getDepartmentId() != null &&
                    !currentUser.getDepartmentId().equals(departmentId)) {
                throw new BusinessException(ResultCode.FORBIDDEN);
            }
        }
    }
}
