/*
 * Authenticates each controller request from a Bearer JWT, reloads the user from the database,
 * publishes a UserContext for the request thread and enforces RequireRole. Role, department and
 * group come from the current user row rather than the token claims, so a disabled account or a
 * changed role takes effect on the next request. Failures are thrown as BusinessException and
 * rendered by the global handler. afterCompletion clears the context once the request has
 * completed.
 */
package com.dradatro.training.common.interceptor;

import com.dradatro.training.common.annotation.RequireRole;
import com.dradatro.training.common.context.UserContext;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.UserStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.JwtUtils;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.UserMapper;

import com.auth0.jwt.interfaces.DecodedJWT;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 登录校验与角色校验拦截器
 */
@Component
@RequiredArgsConstructor
public class AuthInterceptor implements HandlerInterceptor {

    private static final String BEARER = "Bearer ";

    private final JwtUtils jwtUtils;
    private final UserMapper userMapper;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        // Requests not mapped to a controller method, such as static resources, pass through
        // without a token check.
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            return true;
        }
        String header = request.getHeader("Authorization");
        // A missing header, a different scheme, or a token that fails the signature or expiry
        // check all give null, and so 401.
        DecodedJWT jwt = header != null && header.startsWith(BEARER)
                ? jwtUtils.verifyToken(header.substring(BEARER.length())) : null;
        if (jwt == null) {
            throw new BusinessException(ResultCode.UNAUTHORIZED);
        }
        // The subject holds the user id as text, as written by JwtUtils.generateToken.
        User user = userMapper.selectById(Long.valueOf(jwt.getSubject()));
        // A disabled account is rejected even while its token is still unexpired.
        if (user == null || user.getStatus() != UserStatus.ENABLED) {
            throw new BusinessException(ResultCode.UNAUTHORIZED);
        }
        UserContext context = new UserContext();
        context.setUserId(user.getId());
        context.setRole(user.getRole().name());
        context.setDepartmentId(user.getDepartmentId());
        context.setGroupId(user.getGroupId());
        // Stored before the role check, so handlers and services reached after this point can read
        // the user through SecurityUtils.
        UserContextHolder.setContext(context);

        // A method-level annotation wins; the class annotation applies only when the method has
        // none, so a method can narrow or widen its class's roles.
        RequireRole requireRole = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getMethod(), RequireRole.class);
        if (requireRole == null) {
            requireRole = AnnotatedElementUtils.findMergedAnnotation(handlerMethod.getBeanType(), RequireRole.class);
        }
        // With no annotation, any logged-in user may call; otherwise the user's role must be
        // listed, so @RequireRole({ADMIN, LECTURER}) rejects a STUDENT with FORBIDDEN.
        if (requireRole != null && Arrays.stream(requireRole.value()).noneMatch(role -> role == user.getRole())) {
            throw new BusinessException(ResultCode.FORBIDDEN);
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        UserContextHolder.clearContext();
    }
}
