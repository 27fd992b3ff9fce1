/*
 * Maps a knowledge category in km_category. Categories are arranged as a tree through parentId,
 * scoped to a department and ordered by sortOrder.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识分类实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_category")
public class Category extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable when this class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 分类名称
     */
    private String name;

    /**
     * 父分类ID（0 为顶级）
     */
    private Long parentId;

    /**
     * 所属部门ID（0 为全公司）
     */
    private Long departmentId;

    /**
     * 排序
     */
    private Integer sortOrder;
}
