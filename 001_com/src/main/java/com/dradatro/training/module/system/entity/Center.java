/*
 * Maps a sys_center row, the organization level that departments point to through centerId,
 * holding a name and sort order.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 中心实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_center")
public class Center extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 中心名称
     */
    private String name;

    /**
     * 排序
     */
    private Integer sortOrder;
}
