/*
 * Request body for moving several materials at once. Validation requires at least one material id
 * and a non-null destination folder.
 */
package com.dradatro.training.module.knowledge_resource.dto.request;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class MaterialBatchMoveDTO {

    @NotEmpty(message = "请选择要转移的素材")
    private List<Long> materialIds;

    @NotNull(message = "目标文件夹不能为空")
    private Long targetFolderId;
}
