/*
 * Maps a sys_department row, linked upward to a center by centerId and pointed to by groups and
 * users through departmentId, with a name and sort order.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 部门实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_department")
public class Department extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 部门名称
     */
    private String name;

    /**
     * 所属中心ID
     */
    private Long centerId;

    /**
     * 排序
     */
    private Integer sortOrder;
}
