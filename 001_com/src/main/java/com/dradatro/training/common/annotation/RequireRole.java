/*
 * Marks a handler method or controller class with the roles allowed to call it; the auth
 * interceptor checks the method's annotation before the class's.
 */
package com.dradatro.training.common.annotation;

import com.dradatro.training.common.enums.UserRole;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接口所需角色
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequireRole {

    UserRole[] value();
}
