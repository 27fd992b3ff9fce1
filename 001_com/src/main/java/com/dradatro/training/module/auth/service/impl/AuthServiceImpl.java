/*
 * Implements password and WeCom login, current-user lookup and logout. Both login paths first find
 * a user row, then share buildLoginResponse, which rejects disabled accounts and signs a JWT with
 * the user's id, username, role and department. WeCom login first gets an access token with the
 * corp credentials, then trades the one-time authorization code for the member userid and matches
 * it against the stored WeChat userid. There is no server-side session, so logout only clears the
 * thread's user context.
 */
package com.dradatro.training.module.auth.service.impl;

import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.dradatro.training.common.context.UserContextHolder;
import com.dradatro.training.common.enums.UserStatus;
import com.dradatro.training.common.exception.BusinessException;
import com.dradatro.training.common.result.ResultCode;
import com.dradatro.training.common.utils.JwtUtils;
import com.dradatro.training.common.utils.SecurityUtils;
import com.dradatro.training.module.auth.dto.LoginRequest;
import com.dradatro.training.module.auth.dto.LoginResponse;
import com.dradatro.training.module.auth.dto.UserInfoResponse;
import com.dradatro.training.module.auth.dto.WechatLoginRequest;
import com.dradatro.training.module.auth.service.AuthService;
import com.dradatro.training.module.system.entity.User;
import com.dradatro.training.module.system.mapper.UserMapper;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * 认证服务实现
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AuthServiceImpl implements AuthService {

    private final UserMapper userMapper;
    private final PasswordEncoder passwordEncoder;
    private final JwtUtils jwtUtils;

    @Value("${training.wecom.base-url}")
    private String wecomBaseUrl;

    @Value("${training.wecom.corp-id}")
    private String wecomCorpId;

    @Value("${training.wecom.secret}")
    private String wecomSecret;

    @Override
    public LoginResponse login(LoginRequest request) {
        // selectOne expects at most one match; MyBatis-Plus throws if more than one row has this
        // username.
        User user = userMapper.selectOne(new LambdaQueryWrapper<User>()
                .eq(User::getUsername, request.getUsername()));
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }
        // matches hashes the raw password with the stored BCrypt salt and compares the results;
        // the disabled check comes later, so a wrong password is reported before a disabled
        // account.
        if (!passwordEncoder.matches(request.getPassword(), user.getPassword())) {
            throw new BusinessException(ResultCode.PASSWORD_ERROR);
        }
        return buildLoginResponse(user);
    }

    @Override
    public LoginResponse wechatLogin(WechatLoginRequest request) {
        // Any failure in the exchange throws WECHAT_AUTH_FAILED, so the lookup below only runs
        // with a non-blank userid.
        String wxUserid = getWecomUserid(request.getCode());
        User user = userMapper.selectOne(new LambdaQueryWrapper<User>()
                .eq(User::getWxUserid, wxUserid));
        // A valid WeCom member with no bound account gets the same error code, but with a specific
        // message.
        if (user == null) {
            throw new BusinessException(ResultCode.WECHAT_AUTH_FAILED, "企业微信账号未绑定用户");
        }
        return buildLoginResponse(user);
    }

    @Override
    public UserInfoResponse getCurrentUserInfo() {
        // The id comes from the context set by the auth interceptor, so this needs an
        // authenticated request.
        User user = userMapper.selectById(SecurityUtils.getCurrentUserId());
        if (user == null) {
            throw new BusinessException(ResultCode.USER_NOT_FOUND);
        }
        UserInfoResponse info = new UserInfoResponse();
        info.setId(user.getId());
        info.setUsername(user.getUsername());
        info.setRealName(user.getRealName());
        info.setAvatar(user.getAvatar());
        info.setRole(user.getRole().name());
        info.setDepartmentId(user.getDepartmentId());
        info.setGroupId(user.getGroupId());
        return info;
    }

    @Override
    public void logout() {
        // Token 无状态，客户端丢弃即退出
        UserContextHolder.clearContext();
    }

    private LoginResponse buildLoginResponse(User user) {
        // Checked here so both login paths reject disabled accounts in the same way.
        if (user.getStatus() != UserStatus.ENABLED) {
            throw new BusinessException(ResultCode.USER_DISABLED);
        }
        LoginResponse response = new LoginResponse();
        // The role claim is the enum name, the same form the context and the responses use.
        response.setToken(jwtUtils.generateToken(user.getId(), user.getUsername(), user.getRole().name(),
                user.getDepartmentId()));
        response.setUserId(user.getId());
        response.setUsername(user.getUsername());
        response.setRealName(user.getRealName());
        response.setRole(user.getRole().name());
        response.setDepartmentId(user.getDepartmentId());
        return response;
    }

    /**
     * 企业微信：授权码换取成员 userid
     */
    private String getWecomUserid(String code) {
        try {
            // A fresh access token is requested on every WeCom login; a failed fetch shows up as
            // an error in the userinfo response checked below.
            JSONObject token = JSONUtil.parseObj(HttpUtil.get(wecomBaseUrl + "/cgi-bin/gettoken?corpid="
                    + wecomCorpId + "&corpsecret=" + wecomSecret));
            JSONObject info = JSONUtil.parseObj(HttpUtil.get(wecomBaseUrl + "/cgi-bin/auth/getuserinfo?access_token="
                    + token.getStr("access_token") + "&code=" + code));
            String userid = info.getStr("userid");
            // Success needs errcode 0 and a non-blank userid; a missing errcode defaults to -1 and
            // counts as failure, and {errcode:0} without a userid is also rejected.
            if (info.getInt("errcode", -1) == 0 && StrUtil.isNotBlank(userid)) {
                return userid;
            }
            // Logs the whole response for diagnosis, then falls through to the generic failure
            // below.
            log.warn("企业微信认证失败: {}", info);
        } catch (Exception e) {
            // Network and JSON parse errors are caught here too, so callers only ever see
            // WECHAT_AUTH_FAILED.
            log.error("企业微信认证失败", e);
        }
        throw new BusinessException(ResultCode.WECHAT_AUTH_FAILED);
    }
}
