/*
 * Request to create a resource folder. Name and visibility are required; parentId and the
 * visible-user list are optional.
 */
package com.dradatro.training.module.knowledge_resource.dto.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

/** 新建文件夹请求 */
@Data
public class FolderCreateDTO {

    @NotBlank(message = "文件夹名称不能为空")
    private String name;

    private Long parentId;

    @NotNull(message = "可见范围不能为空")
    private Integer visibility;

    /**
     * The ids here match the shape of KrFolderVisibilityUser, which holds one folder-user pair per
     * row.
     */
    private List<Long> visibleUserIds;
}
