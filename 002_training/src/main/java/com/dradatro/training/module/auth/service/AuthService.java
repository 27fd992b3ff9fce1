package com.dradatro.training.module.auth.service;

import com.dradatro.training.module.auth.dto.LoginRequest;
import com.dradatro.training.module.auth.dto.LoginResponse;
import com.dradatro.training.module.auth.dto.UserInfoResponse;
import com.dradatro.training.module.auth.dto.WechatLoginRequest;

/**
 * 认证服务接口
 */
public interface AuthService {

    /**
     * 用户登录
     */
    LoginResponse login(LoginRequest request);

    /**
     * 微信登录
     */
    LoginResponse wechatLogin(WechatLoginRequest request);

    /**
     * 获取当前用户信息
     */
    UserInfoResponse getCurrentUserInfo();

    /**
     * 退出登录
     */
    void logout();
}
