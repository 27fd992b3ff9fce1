/*
 * Maps a cover base image in km_cover_template, with a text-area setting for placing text on it,
 * an order and an integer status. The textArea value is kept as raw text and not interpreted here.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 封面模板实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_cover_template")
public class CoverTemplate extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 模板名称
     */
    private String name;

    /**
     * 底图地址
     */
    private String imageUrl;

    /**
     * 文字区域
     */
    private String textArea;

    /**
     * 排序
     */
    private Integer sortOrder;

    /**
     * 状态：1 启用
     */
    private Integer status;
}
