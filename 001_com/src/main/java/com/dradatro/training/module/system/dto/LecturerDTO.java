package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

/** 讲师档案新增/编辑DTO */
@Data
public class LecturerDTO {

    /** 用户ID（仅新增时使用） */
    @NotNull(message = "用户ID不能为空")
    private Long userId;

    /** 讲师等级ID */
    private Long levelId;

    /** 讲师简介 */
    private String description;
}
