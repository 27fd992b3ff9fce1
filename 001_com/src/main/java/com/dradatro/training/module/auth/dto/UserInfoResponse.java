/*
 * Current user's profile, read fresh from the user row, including the avatar and group that the
 * login response leaves out.
 */
package com.dradatro.training.module.auth.dto;

import lombok.Data;

/** 当前用户信息响应 */
@Data
public class UserInfoResponse {

    private Long id;

    private String username;

    private String realName;

    private String avatar;

    /** 角色（UserRole 名称） */
    private String role;

    private Long departmentId;

    private Long groupId;
}
