package com.dradatro.training.module.auth.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 微信登录请求 */
@Data
public class WechatLoginRequest {

    /** 授权码 */
    @NotBlank(message = "授权码不能为空")
    private String code;
}
