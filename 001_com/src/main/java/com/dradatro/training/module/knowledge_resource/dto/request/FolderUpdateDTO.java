/*
 * Rename request for a folder; it carries only a name, which must not be blank.
 */
package com.dradatro.training.module.knowledge_resource.dto.request;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 文件夹重命名请求 */
@Data
public class FolderUpdateDTO {

    @NotBlank(message = "文件夹名称不能为空")
    private String name;
}
