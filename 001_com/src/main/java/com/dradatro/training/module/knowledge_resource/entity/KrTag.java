/*
 * Maps a kr_tag row: a tag's name, the id of the tag group it belongs to, its sort position and an
 * integer status code.
 */
package com.dradatro.training.module.knowledge_resource.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识资源标签实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("kr_tag")
public class KrTag extends BaseEntity {

    private String name;

    private Long groupId;

    private Integer sortOrder;

    private Integer status;
}
