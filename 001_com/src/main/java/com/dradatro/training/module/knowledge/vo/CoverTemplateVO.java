package com.dradatro.training.module.knowledge.vo;

import lombok.Data;

import java.time.LocalDateTime;

/** 封面底板视图对象 */
@Data
public class CoverTemplateVO {

    /** 底板ID */
    private Long id;

    /** 底板名称 */
    private String name;

    /** 底板图片地址 */
    private String imageUrl;

    /** 文字区域配置 */
    private String textArea;

    /** 排序 */
    private Integer sortOrder;

    /** 状态：1 启用，0 禁用 */
    private Integer status;

    /** 创建时间 */
    private LocalDateTime createTime;
}
