/*
 * Password reset request for one user; validation requires a non-null user id and a non-blank new
 * password.
 */
package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** 重置密码DTO */
@Data
public class PasswordDTO {

    @NotNull(message = "用户ID不能为空")
    private Long userId;

    @NotBlank(message = "新密码不能为空")
    private String newPassword;
}
