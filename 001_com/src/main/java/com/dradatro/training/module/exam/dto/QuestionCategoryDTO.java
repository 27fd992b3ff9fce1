/*
 * Input for creating or editing a question category. Only the name is validated, so parent,
 * department and order may all be null.
 */
package com.dradatro.training.module.exam.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;

/** 题目分类新增/编辑DTO */
@Data
public class QuestionCategoryDTO {

    private Long id;

    @NotBlank(message = "分类名称不能为空")
    private String name;

    private Long parentId;

    private Long departmentId;

    private Integer sortOrder;
}
