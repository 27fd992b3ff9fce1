package com.dradatro.training.module.training.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 培训计划分页查询 DTO */
@Data
@EqualsAndHashCode(callSuper = true)
public class TrainingPlanQueryDTO extends PageQuery {

    /** 关键词（计划标题） */
    private String keyword;

    /** 所属部门ID */
    private Long departmentId;

    /** 计划状态（PlanStatus 名称） */
    private String status;
}
