/*
 * Static accessors over UserContextHolder for the current user; each getter returns null when the
 * thread has no context.
 */
package com.dradatro.training.common.utils;

import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.UserRole;

/**
 * 当前登录用户工具类
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static Long getCurrentUserId() {
        UserContext context = UserContextHolder.getContext();
        return context != null ? context.getUserId() : null;
    }

    public static Long getCurrentDepartmentId() {
        UserContext context = UserContextHolder.getContext();
        return context != null ? context.getDepartmentId() : null;
    }

    public static Long getCurrentGroupId() {
        UserContext context = UserContextHolder.getContext();
        return context != null ? context.getGroupId() : null;
    }

    /**
     * 无登录用户时（系统内部调用，如定时任务）按管理员处理；接口请求总有登录用户
     */
    public static boolean isAdmin() {
        UserContext context = UserContextHolder.getContext();
        // The role is matched as a name string, so a context holding "LECTURER" or "STUDENT" gives
        // false.
        return context == null || UserRole.ADMIN.name().equals(context.getRole());
    }
}
