/*
 * Maps a tr_training_plan row: a plan's title, description, start and end dates, owning
 * department, PlanStatus and creator. PlanExam, PlanTarget and PlanProgress rows point back to it
 * through planId.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.PlanStatus;

import java.time.LocalDate;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 培训计划实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_training_plan")
public class TrainingPlan extends BaseEntity {

    private String title;

    private String description;

    private LocalDate startDate;

    private LocalDate endDate;

    private Long departmentId;

    private PlanStatus status;

    private Long creatorId;
}
