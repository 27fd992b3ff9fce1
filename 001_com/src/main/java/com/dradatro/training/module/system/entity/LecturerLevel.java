/*
 * Maps a sys_lecturer_level row that Lecturer.levelId points to, scoped to a department with a
 * sort position. Only description is written on update even when null, so an update carrying a
 * null name or sortOrder leaves those columns unchanged under the default strategy, which skips
 * nulls, while a null description clears it.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 讲师等级实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_lecturer_level")
public class LecturerLevel extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 等级名称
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

    /**
     * 等级说明（更新时为 null 也写入，即清空）
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String description;
}
