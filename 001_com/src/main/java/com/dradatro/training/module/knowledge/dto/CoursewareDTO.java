package com.dradatro.training.module.knowledge.dto;

import jakarta.validation.constraints.NotBlank;
import lombok.Data;

/** 课件 DTO */
@Data
public class CoursewareDTO {

    /** 课件标题 */
    private String title;

    /** 课件类型（KnowledgeType 名称） */
    @NotBlank(message = "课件类型不能为空")
    private String type;

    /** 文件名 */
    private String fileName;

    /** 文件地址 */
    private String fileUrl;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件类型 */
    private String fileType;

    /** 来源：0 上传，1 资源库引用 */
    private Integer sourceType;

    /** 资源库素材ID */
    private Long materialId;
}
