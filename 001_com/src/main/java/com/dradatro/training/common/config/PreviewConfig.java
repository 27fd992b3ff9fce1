/*
 * Binds the training.preview properties: a switch for online file preview and the address of the
 * preview server.
 */
package com.dradatro.training.common.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 在线预览服务配置
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "training.preview")
public class PreviewConfig {

    private boolean enabled;

    private String serverUrl;
}
