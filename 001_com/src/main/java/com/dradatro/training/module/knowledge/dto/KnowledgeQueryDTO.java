package com.dradatro.training.module.knowledge.dto;

import com.dradatro.training.common.base.PageQuery;
import lombok.Data;
import lombok.EqualsAndHashCode;

/** 知识分页查询 DTO */
@Data
@EqualsAndHashCode(callSuper = true)
public class KnowledgeQueryDTO extends PageQuery {

    /** 标题关键字 */
    private String keyword;

    /** 分类ID */
    private Long categoryId;

    /** 部门ID */
    private Long departmentId;

    /** 状态（ContentStatus 名称） */
    private String status;
}
