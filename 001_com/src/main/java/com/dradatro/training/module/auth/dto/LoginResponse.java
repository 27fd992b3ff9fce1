/*
 * Login result: the signed token plus the user's id, names, role and department for the client.
 */
package com.dradatro.training.module.auth.dto;

import lombok.Data;

/** 登录响应 */
@Data
public class LoginResponse {

    private String token;

    private Long userId;

    private String username;

    private String realName;

    /** 角色（UserRole 名称） */
    private String role;

    private Long departmentId;
}
