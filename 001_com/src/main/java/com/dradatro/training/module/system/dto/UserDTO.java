/*
 * Create or edit request for a user account; username and role must be non-blank, and role and
 * status arrive as UserRole and UserStatus names in text form.
 */
package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 用户新增/编辑DTO */
@Data
public class UserDTO {

    private Long id;

    @NotBlank(message = "用户名不能为空")
    private String username;

    /** 密码（新增必填，编辑时为空则不修改） */
    private String password;

    private String realName;

    private String phone;

    private String avatar;

    /** 角色（UserRole 名称） */
    @NotBlank(message = "角色不能为空")
    private String role;

    private Long departmentId;

    private Long groupId;

    /** 企业微信用户ID */
    private String wxUserid;

    /** 状态（UserStatus 名称，仅编辑时使用） */
    private String status;
}
