/*
 * Keeps the current user's context in a ThreadLocal so code on the request thread can read it. The
 * auth interceptor sets it before the handler runs and removes it once the request completes.
 */
package com.dradatro.training.common.context;

/**
 * 当前线程的用户上下文
 */
public final class UserContextHolder {

    private static final ThreadLocal<UserContext> CONTEXT = new ThreadLocal<>();

    private UserContextHolder() {
    }

    public static UserContext getContext() {
        return CONTEXT.get();
    }

    public static void setContext(UserContext context) {
        CONTEXT.set(context);
    }

    public static void clearContext() {
        CONTEXT.remove();
    }
}
