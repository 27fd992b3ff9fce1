/*
 * Create or edit request for a department under a center; validation rejects a null or blank name.
 */
package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 部门新增/编辑DTO */
@Data
public class DepartmentDTO {

    private Long id;

    @NotBlank(message = "部门名称不能为空")
    private String name;

    /** 所属中心ID（编辑时为空则保持不变） */
    private Long centerId;

    private Integer sortOrder;
}
