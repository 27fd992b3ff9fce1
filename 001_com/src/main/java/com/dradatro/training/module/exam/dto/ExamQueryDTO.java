/*
 * Paged exam search filters, keyword, department and status, added to the inherited page number
 * and size defaults.
 */
package com.dradatro.training.module.exam.dto;

import com.dradatro.training.common.base.PageQuery;

import lombok.Data;
import lombok.EqualsAndHashCode;

/** 考试分页查询条件 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExamQueryDTO extends PageQuery {

    private String keyword;

    private Long departmentId;

    private String status;
}
