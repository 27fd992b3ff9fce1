/*
 * Maps a tr_plan_target row naming one audience of a training plan: targetType, a TargetType enum,
 * says what kind of entity targetId refers to.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.TargetType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 培训计划对象实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_plan_target")
public class PlanTarget extends BaseEntity {

    private Long planId;

    private TargetType targetType;

    private Long targetId;
}
