/*
 * Create or edit request for a center; validation rejects a null or blank name.
 */
package com.dradatro.training.module.system.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 中心新增/编辑DTO */
@Data
public class CenterDTO {

    private Long id;

    @NotBlank(message = "中心名称不能为空")
    private String name;

    private Integer sortOrder;
}
