/*
 * Maps a question category in ex_question_category. Categories form a tree through parentId and
 * are ordered by sortOrder.
 */
package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 题目分类实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_question_category")
public class QuestionCategory extends BaseEntity {

    private String name;

    /**
     * Points to another QuestionCategory row.
     */
    private Long parentId;

    private Long departmentId;

    private Integer sortOrder;
}
