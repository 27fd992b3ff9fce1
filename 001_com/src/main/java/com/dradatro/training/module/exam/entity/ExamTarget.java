/*
 * Maps one audience entry of an exam in ex_exam_record's sibling table ex_exam_target. An exam can
 * have several such rows.
 */
package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.TargetType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 考试对象实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_exam_target")
public class ExamTarget extends BaseEntity {

    private Long examId;

    private TargetType targetType;

    /**
     * How this id is read depends on targetType.
     */
    private Long targetId;
}
