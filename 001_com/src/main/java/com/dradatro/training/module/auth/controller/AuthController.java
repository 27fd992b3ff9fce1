/*
 * REST endpoints under /api/auth for password login, WeCom code login, current-user info and
 * logout. Each one delegates to AuthService and wraps the result in a successful Result. Login
 * bodies are validated first, so blank fields come back as 400 through the global handler before
 * the service runs. BusinessExceptions thrown by the service become error Results with their own
 * codes.
 */
package com.dradatro.training.module.auth.controller;

import com.dradatro.training.common.result.Result;
import com.dradatro.training.module.auth.dto.LoginRequest;
import com.dradatro.training.module.auth.dto.LoginResponse;
import com.dradatro.training.module.auth.dto.UserInfoResponse;
import com.dradatro.training.module.auth.dto.WechatLoginRequest;
import com.dradatro.training.module.auth.service.AuthService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 认证控制器
 */
@Tag(name = "认证", description = "登录、退出与当前用户信息")
@RestController
@RequestMapping("/api/auth")
@RequiredArgsConstructor
public class AuthController {

    private final AuthService authService;

    @Operation(summary = "账号密码登录")
    @PostMapping("/login")
    public Result<LoginResponse> login(@Valid @RequestBody LoginRequest request) {
        // Returns a token and a user summary; an unknown user, a wrong password or a disabled
        // account comes back as a business error.
        return Result.success(authService.login(request));
    }

    @Operation(summary = "企业微信登录")
    @PostMapping("/wechat-login")
    public Result<LoginResponse> wechatLogin(@Valid @RequestBody WechatLoginRequest request) {
        // A blank code fails validation; an unbound or unrecognised WeCom account comes back as
        // WECHAT_AUTH_FAILED.
        return Result.success(authService.wechatLogin(request));
    }

    @Operation(summary = "获取当前用户信息")
    @GetMapping("/info")
    public Result<UserInfoResponse> info() {
        // Reads the user id from the context set by the auth interceptor, so it answers with the
        // user row as it is now.
        return Result.success(authService.getCurrentUserInfo());
    }

    @Operation(summary = "退出登录")
    @PostMapping("/logout")
    public Result<Void> logout() {
        // Tokens are not revoked on the server, so the client must discard its token for logout to
        // take effect.
        authService.logout();
        return Result.success();
    }
}
