/*
 * User view sent to clients: role and status travel as enum names with separate display names,
 * department and group come with their names, and no password field is carried.
 */
package com.dradatro.training.module.system.vo;

import java.time.LocalDateTime;

import lombok.Data;

/** 用户视图 */
@Data
public class UserVO {

    private Long id;

    private String username;

    private String realName;

    private String phone;

    private String avatar;

    /** 角色（UserRole 名称） */
    private String role;

    private String roleName;

    private Long departmentId;

    private String departmentName;

    private Long groupId;

    private String groupName;

    /** 企业微信用户ID */
    private String wxUserid;

    /** 状态（UserStatus 名称） */
    private String status;

    private String statusName;

    private LocalDateTime createTime;
}
