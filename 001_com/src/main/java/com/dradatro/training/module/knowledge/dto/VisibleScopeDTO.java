package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.constraints.NotNull;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 可见范围更新 DTO。
 */
@Data
public class VisibleScopeDTO implements Serializable {

    /** 可见范围 */
    @NotNull(message = "可见范围不能为空")
    private Integer visibleScope;

    /** 可见目标列表 */
    private List<KnowledgeTargetDTO> targets;
}
