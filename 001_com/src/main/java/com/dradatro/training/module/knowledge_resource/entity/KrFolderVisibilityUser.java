/*
 * Maps one folder-user pair in kr_folder_visibility_user, so a folder's visible users form a set
 * of rows sharing a folderId.
 */
package com.dradatro.training.module.knowledge_resource.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文件夹可见人员实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("kr_folder_visibility_user")
public class KrFolderVisibilityUser extends BaseEntity {

    private Long folderId;

    private Long userId;
}
