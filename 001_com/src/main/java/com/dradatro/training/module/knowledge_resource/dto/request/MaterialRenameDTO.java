/*
 * Rename request for a material; it carries only a name, which must not be blank.
 */
package com.dradatro.training.module.knowledge_resource.dto.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 素材重命名请求 */
@Data
public class MaterialRenameDTO {

    @NotBlank(message = "素材名称不能为空")
    private String name;
}
