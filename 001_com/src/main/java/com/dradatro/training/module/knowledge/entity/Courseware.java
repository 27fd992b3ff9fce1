/*
 * Maps one courseware item in km_courseware, attached to a course by knowledgeId and ordered by
 * sortOrder. Depending on sourceType, it either describes its own uploaded file or points at a
 * resource-library material through materialId. The type is held as a KnowledgeType enum, while
 * CoursewareDTO carries it as a name string.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.KnowledgeType;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 课件实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_courseware")
public class Courseware extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 所属课程ID
     */
    private Long knowledgeId;

    /**
     * 课件标题
     */
    private String title;

    /**
     * 课件类型
     */
    private KnowledgeType type;

    /**
     * 文件名
     */
    private String fileName;

    /**
     * 文件地址
     */
    private String fileUrl;

    /**
     * 文件大小（字节）
     */
    private Long fileSize;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 排序
     */
    private Integer sortOrder;

    /**
     * 来源类型：0 上传，1 资源库引用
     */
    private Integer sourceType;

    /**
     * 资源库素材ID
     */
    private Long materialId;
}
