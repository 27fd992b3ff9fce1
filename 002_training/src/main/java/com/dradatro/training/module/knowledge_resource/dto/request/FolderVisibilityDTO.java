/*
 * Carries a folder's required visibility value together with an optional list of user ids.
 */
package com.dradatro.training.module.knowledge_resource.dto.request;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
public class FolderVisibilityDTO {

    @NotNull(message = "可见范围不能为空")
    private Integer visibility;

    private List<Long> visibleUserIds;
}
