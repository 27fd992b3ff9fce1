/*
 * Roles that RequireRole checks; the user context stores them by name.
 */
package com.dradatro.training.common.enums;

/**
 * 用户角色枚举
 */
public enum UserRole {

    ADMIN,
    LECTURER,
    STUDENT
}
