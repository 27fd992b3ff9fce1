/*
 * Maps a kr_tag_group row, the parent that KrTag rows point to through groupId, with its owning
 * department, creator, sort position and integer status code.
 */
package com.dradatro.training.module.knowledge_resource.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识资源标签组实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("kr_tag_group")
public class KrTagGroup extends BaseEntity {

    private String name;

    private Long departmentId;

    private Long creatorId;

    private Integer sortOrder;

    private Integer status;
}
