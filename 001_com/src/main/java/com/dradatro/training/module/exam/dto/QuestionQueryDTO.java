/*
 * Paging filters for questions, with PageQuery's paging fields included in equals and hashCode
 * through callSuper.
 */
package com.dradatro.training.module.exam.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 题目分页查询条件 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QuestionQueryDTO extends PageQuery {

    private String keyword;

    private Long categoryId;

    private Long departmentId;

    /**
     * Type and status are plain strings here, while Question holds them as QuestionType and
     * ContentStatus.
     */
    private String type;

    private String status;
}
