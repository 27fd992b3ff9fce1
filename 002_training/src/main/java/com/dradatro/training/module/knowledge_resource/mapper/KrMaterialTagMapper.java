/*
 * Mapper for material-tag links that counts a tag's live links and soft-deletes them all at once;
 * because the update touches only rows still at deleted = 0, it returns the number newly marked,
 * and a repeat call returns 0.
 */
package com.dradatro.training.module.knowledge_resource.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge_resource.entity.KrMaterialTag;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

@Mapper
public interface KrMaterialTagMapper extends BaseMapper<KrMaterialTag> {

    /* 统计某标签被素材引用数 */
    @Select("SELECT COUNT(*) FROM kr_material_tag WHERE tag_id = #{tagId} AND deleted = 0")
    int countByTagId(@Param("tagId") Long tagId);

    /* 删除某标签的所有素材-标签关联（软删除） */
    @Update("UPDATE kr_material_tag SET deleted = 1 WHERE tag_id = #{tagId} AND deleted = 0")
    int softDeleteByTagId(@Param("tagId") Long tagId);
}
