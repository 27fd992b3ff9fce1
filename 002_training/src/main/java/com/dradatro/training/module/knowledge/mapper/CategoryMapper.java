package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.Category;

import org.apache.ibatis.annotations.Mapper;

/**
 * 知识分类 Mapper
 */
@Mapper
public interface CategoryMapper extends BaseMapper<Category> {
}
