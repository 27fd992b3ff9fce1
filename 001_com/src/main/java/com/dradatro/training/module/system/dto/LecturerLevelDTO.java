/*
 * Create or edit request for a lecturer level; a null or blank name fails validation, while the
 * other fields are optional.
 */
package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 讲师等级新增/编辑DTO */
@Data
public class LecturerLevelDTO {

    @NotBlank(message = "等级名称不能为空")
    private String name;

    /** 所属部门ID（仅新增时使用） */
    private Long departmentId;

    private Integer sortOrder;

    private String description;
}
