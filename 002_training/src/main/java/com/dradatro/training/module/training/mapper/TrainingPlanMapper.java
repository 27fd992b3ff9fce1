package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.training.entity.TrainingPlan;

import org.apache.ibatis.annotations.Mapper;

/**
 * 培训计划Mapper
 */
@Mapper
public interface TrainingPlanMapper extends BaseMapper<TrainingPlan> {
}
