/*
 * Maps a tr_plan_exam row linking a training plan to an exam, with a required flag and a sort
 * position within the plan.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 培训计划考试实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_plan_exam")
public class PlanExam extends BaseEntity {

    private Long planId;

    private Long examId;

    private Boolean required;

    private Integer sortOrder;
}
