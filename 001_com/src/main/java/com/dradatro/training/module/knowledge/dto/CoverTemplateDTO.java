package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/** 封面底板 DTO */
@Data
public class CoverTemplateDTO {

    /** 底板ID（更新时取路径ID） */
    private Long id;

    /** 底板名称 */
    @NotBlank(message = "底板名称不能为空")
    private String name;

    /** 底板图片地址 */
    @NotBlank(message = "底板图片不能为空")
    private String imageUrl;

    /** 文字区域配置 */
    private String textArea;

    /** 排序 */
    private Integer sortOrder;
}
