/*
 * Adds a count of cover templates to the generic mapper.
 */
package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.CoverTemplate;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;

/**
 * 封面模板 Mapper。
 */
@Mapper
public interface CoverTemplateMapper extends BaseMapper<CoverTemplate> {

    /**
     * Counts only rows with deleted = 0, so soft-deleted templates are excluded.
     */
    @Select("SELECT COUNT(*) FROM km_cover_template WHERE deleted = 0")
    long countAll();
}
