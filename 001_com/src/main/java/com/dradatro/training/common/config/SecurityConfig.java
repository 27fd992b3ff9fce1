/*
 * Exposes a BCrypt PasswordEncoder bean; login checks submitted passwords against stored hashes
 * with it, so stored passwords must be BCrypt hashes.
 */
package com.dradatro.training.common.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 密码加密配置
 */
@Configuration
public class SecurityConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }
}
