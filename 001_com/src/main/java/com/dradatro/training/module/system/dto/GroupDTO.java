/*
 * Create or edit request for a group under a department; validation rejects a null or blank name.
 */
package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 小组新增/编辑DTO */
@Data
public class GroupDTO {

    private Long id;

    @NotBlank(message = "小组名称不能为空")
    private String name;

    /** 所属部门ID（编辑时为空则保持不变） */
    private Long departmentId;

    private Integer sortOrder;
}
