/*
 * Per-request snapshot of the logged-in user, filled by the auth interceptor from the user row;
 * role holds the UserRole name.
 */
package com.dradatro.training.common.context;

import lombok.Data;

/**
 * 当前登录用户上下文
 */
@Data
public class UserContext {

    private Long userId;

    private String role;

    private Long departmentId;

    private Long groupId;
}
