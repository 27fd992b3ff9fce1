package com.dradatro.training.module.training.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 月度计划分页查询 DTO */
@Data
@EqualsAndHashCode(callSuper = true)
public class MonthlyPlanQueryDTO extends PageQuery {

    /** 计划月份 */
    private String planMonth;

    /** 计划状态（PlanStatus 编码） */
    private Integer status;

    /** 执行部门ID */
    private Long departmentId;

    /** 关键词（计划名称/培训主题） */
    private String keyword;
}
