/*
 * Maps a sys_lecturer row: a lecturer profile linked to a user by userId, with department,
 * optional level and description, and status stored as the UserStatus enum. Because levelId and
 * description use the ALWAYS update strategy, an update from an object with those fields unset
 * clears them in the table, while null userId, departmentId or status are left as stored.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.UserStatus;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 讲师实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_lecturer")
public class Lecturer extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 所属部门ID
     */
    private Long departmentId;

    /**
     * 讲师等级ID（更新时为 null 也写入，即清空）
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private Long levelId;

    /**
     * 状态
     */
    private UserStatus status;

    /**
     * 讲师简介（更新时为 null 也写入，即清空）
     */
    @TableField(updateStrategy = FieldStrategy.ALWAYS)
    private String description;
}
