package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.Knowledge;

import org.apache.ibatis.annotations.Mapper;

/**
 * 知识点 Mapper
 */
@Mapper
public interface KnowledgeMapper extends BaseMapper<Knowledge> {
}
