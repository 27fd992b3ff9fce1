package com.dradatro.training.module.training.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 培训需求分页查询 DTO */
@Data
@EqualsAndHashCode(callSuper = true)
public class TrainingDemandQueryDTO extends PageQuery {

    /** 需求状态（DemandStatus 编码） */
    private Integer status;

    /** 部门ID */
    private Long departmentId;

    /** 关键词（需求标题） */
    private String keyword;
}
