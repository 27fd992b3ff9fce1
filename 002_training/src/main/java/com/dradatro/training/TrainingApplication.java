/*
 * Spring Boot entry point, with scheduling switched on so `@Scheduled` methods in the application
 * run.
 */
package com.dradatro.training;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 企业培训平台启动类
 */
@EnableScheduling
@SpringBootApplication
public class TrainingApplication {

    public static void main(String[] args) {
        SpringApplication.run(TrainingApplication.class, args);
    }
}
