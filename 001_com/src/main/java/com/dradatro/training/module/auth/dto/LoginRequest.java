/*
 * Username and password for password login; a blank value fails validation and returns that
 * field's message.
 */
package com.dradatro.training.module.auth.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 登录请求 */
@Data
public class LoginRequest {

    @NotBlank(message = "用户名不能为空")
    private String username;

    @NotBlank(message = "密码不能为空")
    private String password;
}
