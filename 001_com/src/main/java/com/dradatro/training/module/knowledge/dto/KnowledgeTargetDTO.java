package com.dradatro.training.module.knowledge.dto;

import lombok.Data;

/** 知识可见目标 DTO */
@Data
public class KnowledgeTargetDTO {

    /** 目标类型 */
    private Integer targetType;

    /** 目标ID */
    private Long targetId;
}
