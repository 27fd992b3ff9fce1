/*
 * Gives monthly plan entities their database operations through MyBatis-Plus, with no extra
 * queries declared.
 */
package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.training.entity.MonthlyPlan;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MonthlyPlanMapper extends BaseMapper<MonthlyPlan> {
}
