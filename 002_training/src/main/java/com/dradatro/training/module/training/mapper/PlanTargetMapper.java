package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.training.entity.PlanTarget;

import org.apache.ibatis.annotations.Mapper;

/**
 * 培训计划目标Mapper
 */
@Mapper
public interface PlanTargetMapper extends BaseMapper<PlanTarget> {
}
