/*
 * Create request for a tag group, with a required non-blank name and an optional department id.
 */
package com.dradatro.training.module.knowledge_resource.dto.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 新建标签组请求 */
@Data
public class TagGroupCreateDTO {

    @NotBlank(message = "标签组名称不能为空")
    private String name;

    private Long departmentId;
}
