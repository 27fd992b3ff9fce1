/*
 * Paged user search on top of PageQuery; every filter is optional, and role and status are given
 * as UserRole and UserStatus names in text form.
 */
package com.dradatro.training.module.system.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 用户分页查询DTO */
@Data
@EqualsAndHashCode(callSuper = true)
public class UserQueryDTO extends PageQuery {

    /** 关键词（用户名/真实姓名/手机号） */
    private String keyword;

    private Long departmentId;

    private Long groupId;

    /** 角色（UserRole 名称） */
    private String role;

    /** 状态（UserStatus 名称） */
    private String status;
}
