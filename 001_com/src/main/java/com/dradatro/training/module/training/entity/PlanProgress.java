/*
 * Maps a tr_plan_progress row recording, for one plan, knowledge item and user, whether that item
 * is completed and when completion was recorded.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 培训计划进度实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_plan_progress")
public class PlanProgress extends BaseEntity {

    private Long planId;

    private Long knowledgeId;

    private Long userId;

    private Boolean completed;

    private LocalDateTime completeTime;
}
