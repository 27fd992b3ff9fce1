package com.dradatro.training.common.config;

import com.dradatro.training.common.interceptor.AuthInterceptor;

import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web 配置：登录拦截与本地上传文件的访问
 */
@Configuration
@RequiredArgsConstructor
public class WebConfig implements WebMvcConfigurer {

    private final AuthInterceptor authInterceptor;

    @Value("${training.upload.path}")
    private String uploadPath;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // The login paths must stay excluded, because they are how a caller obtains the token this
        // interceptor checks.
        registry.addInterceptor(authInterceptor)
                .addPathPatterns("/api/**")
                .excludePathPatterns("/api/auth/login", "/api/auth/wechat-login");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // The configured path is made absolute and given a trailing slash. This way the `file:`
        // location resolves as a directory, whatever the working directory is.
        registry.addResourceHandler("/uploads/**")
                .addResourceLocations("file:" + Paths.get(uploadPath).toAbsolutePath() + "/");
    }
}
