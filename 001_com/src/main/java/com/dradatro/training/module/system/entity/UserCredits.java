/*
 * Maps a sys_user_credits row: one credit entry for a user, tagged with a source type string such
 * as KNOWLEDGE and the id of the source record, plus a free-text remark.
 */
package com.dradatro.training.module.system.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 用户学分记录实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("sys_user_credits")
public class UserCredits extends BaseEntity {

    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 学分
     */
    private Integer credits;

    /**
     * 来源类型，如 KNOWLEDGE
     */
    private String sourceType;

    /**
     * 来源ID
     */
    private Long sourceId;

    /**
     * 备注
     */
    private String remark;
}
