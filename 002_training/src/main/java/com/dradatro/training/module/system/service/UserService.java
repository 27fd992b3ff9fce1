package com.dradatro.training.module.system.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.dradatro.training.common.result.PageResult;
import com.dradatro.training.module.system.dto.PasswordDTO;
import com.dradatro.training.module.system.dto.UserDTO;
import com.dradatro.training.module.system.dto.UserQueryDTO;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.vo.UserVO;

import java.util.List;

/**
 * 用户服务接口
 */
public interface UserService extends IService<User> {

    /**
     * 分页查询用户
     */
    PageResult<UserVO> pageUsers(UserQueryDTO queryDTO);

    /**
     * 获取用户详情
     */
    UserVO getUserDetail(Long id);

    /**
     * 创建用户
     */
    Long createUser(UserDTO dto);

    /**
     * 更新用户
     */
    void updateUser(UserDTO dto);

    /**
     * 删除用户
     */
    void deleteUser(Long id);

    /**
     * 启用用户
     */
    void enableUser(Long id);

    /**
     * 禁用用户
     */
    void disableUser(Long id);

    /**
     * 重置密码
     */
    void resetPassword(PasswordDTO dto);

    /**
     * 查询部门下用户列表
     */
    List<UserVO> listUsersByDepartment(Long departmentId);

    /**
     * 查询小组下用户列表
     */
    List<UserVO> listUsersByGroup(Long groupId);

    /**
     * 查询指定角色的用户列表
     */
    List<UserVO> listUsersByRole(String role, Long departmentId);

    /**
     * 查询当前用户部门内的用户列表（可按角色筛选）
     */
    List<UserVO> listUsers(String role);
}
