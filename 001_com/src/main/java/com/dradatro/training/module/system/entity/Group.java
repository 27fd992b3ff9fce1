/*
 * Maps a sys_group row tied to its parent department by departmentId; User.groupId points at these
 * rows, and the group has a name and sort order.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 小组实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_group")
public class Group extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 小组名称
     */
    private String name;

    /**
     * 所属部门ID
     */
    private Long departmentId;

    /**
     * 排序
     */
    private Integer sortOrder;
}
