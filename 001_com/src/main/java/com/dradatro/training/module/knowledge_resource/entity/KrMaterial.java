/*
 * Maps one row of the kr_material table through MyBatis-Plus, holding a material's display name,
 * its folder and department ids, the stored file's name, URL, size and extension, and who uploaded
 * it and when.
 */
package com.dradatro.training.module.knowledge_resource.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识资源素材实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("kr_material")
public class KrMaterial extends BaseEntity {

    private String name;

    private Long folderId;

    private Long departmentId;

    private Integer fileType;

    private String fileName;

    private String fileUrl;

    private Long fileSize;

    private String fileExt;

    private Long uploaderId;

    private LocalDateTime uploadTime;

    private Integer status;
}
