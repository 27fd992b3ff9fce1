/*
 * Maps a folder in kr_folder, nested through parentId, scoped to a department, with an integer
 * visibility code and its creator.
 */
package com.dradatro.training.module.knowledge_resource.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识资源文件夹实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("kr_folder")
public class KrFolder extends BaseEntity {

    private String name;

    private Long parentId;

    private Long departmentId;

    /**
     * Stored as an integer code. The users who may see a folder sit in KrFolderVisibilityUser rows
     * keyed by folderId.
     */
    private Integer visibility;

    private Long creatorId;
}
