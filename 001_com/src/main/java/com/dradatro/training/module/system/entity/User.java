/*
 * Maps a sys_user row with login name, password, display name, contact details, UserRole and
 * UserStatus enums, and department and group ids. phone, avatar, groupId and wxUserid use the
 * ALWAYS update strategy, so a null there clears the column; username, password, realName, role,
 * departmentId and status are skipped when null under the default strategy. That split lets an
 * edit without a password keep the stored one while still removing a phone, avatar or group.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.UserRole;
import com.dradatro.training.common.enums.UserStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user")
public class User extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 用户名
     */
    private String username;

    /**
     * 密码（加密存储）
     */
    private String password;

    /**
     * 真实姓名
     */
    private String realName;

    /**
     * 手机号
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String phone;

    /**
     * 头像
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String avatar;

    /**
     * 角色
     */
    private UserRole role;

    /**
     * 所属部门ID
     */
    private Long departmentId;

    /**
     * 所属小组ID
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private Long groupId;

    /**
     * 企业微信用户ID
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String wxUserid;

    /**
     * 状态
     */
    private UserStatus status;
}
