/*
 * Mapper for the folder-user rows behind custom visibility; deleteByFolderId physically removes
 * all of a folder's rows, with no deleted-flag filter, so the folder service can rewrite or clear
 * the list.
 */
package com.dradatro.training.module.knowledge_resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge_resource.entity.KrFolderVisibilityUser;

import org.apache.ibatis.annotations.Delete;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface KrFolderVisibilityUserMapper extends BaseMapper<KrFolderVisibilityUser> {

    @Delete("DELETE FROM kr_folder_visibility_user WHERE folder_id = #{folderId}")
    int deleteByFolderId(@Param("folderId") Long folderId);
}
