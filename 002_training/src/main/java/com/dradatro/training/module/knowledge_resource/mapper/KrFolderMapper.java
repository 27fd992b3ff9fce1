/*
 * Folder mapper that adds, beside the inherited CRUD, a count of a folder's direct non-deleted
 * children, which folder deletion uses to refuse removing a folder that still has subfolders.
 */
package com.dradatro.training.module.knowledge_resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge_resource.entity.KrFolder;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface KrFolderMapper extends BaseMapper<KrFolder> {

    @Select("SELECT COUNT(*) FROM kr_folder WHERE parent_id = #{folderId} AND deleted = 0")
    int countChildrenByFolderId(@Param("folderId") Long folderId);
}
