/*
 * Presents a resource-library material with its folder, file details and uploader. File type and
 * status are sent both as integer codes and as display names.
 */
package com.dradatro.training.module.knowledge_resource.dto.response;

import java.time.LocalDateTime;

import lombok.Data;

/** 素材视图 */
@Data
public class MaterialVO {

    private Long id;

    private String name;

    private Long folderId;

    private Long departmentId;

    private Integer fileType;

    private String fileTypeName;

    private String fileName;

    private Long fileSize;

    private String fileUrl;

    private String fileExt;

    private Long uploaderId;

    private LocalDateTime uploadTime;

    private Integer status;

    private String statusName;
}
