package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/** 知识分类 DTO */
@Data
public class CategoryDTO {

    /** 分类ID（更新时必填） */
    private Long id;

    /** 分类名称 */
    @NotBlank(message = "分类名称不能为空")
    private String name;

    /** 父分类ID，0 或空为顶级 */
    private Long parentId;

    /** 所属部门ID，0 为全公司 */
    private Long departmentId;

    /** 排序 */
    private Integer sortOrder;
}
