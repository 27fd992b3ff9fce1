package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.training.entity.PlanKnowledge;

import org.apache.ibatis.annotations.Mapper;

/**
 * 培训计划知识点Mapper
 */
@Mapper
public interface PlanKnowledgeMapper extends BaseMapper<PlanKnowledge> {
}
