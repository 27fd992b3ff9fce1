package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.training.entity.PlanProgress;

import org.apache.ibatis.annotations.Mapper;

/**
 * 培训计划进度Mapper
 */
@Mapper
public interface PlanProgressMapper extends BaseMapper<PlanProgress> {
}
