/*
 * Maps a kr_material_tag row through MyBatis-Plus; the only field it declares itself is the id of
 * the linked tag.
 */
package com.dradatro.training.module.knowledge_resource.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 素材标签关联实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("kr_material_tag")
public class KrMaterialTag extends BaseEntity {

    private Long tagId;
}
