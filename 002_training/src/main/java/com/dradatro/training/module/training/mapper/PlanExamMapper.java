package com.dradatro.training.module.training.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.training.entity.PlanExam;

import org.apache.ibatis.annotations.Mapper;

/**
 * 培训计划考试Mapper
 */
@Mapper
public interface PlanExamMapper extends BaseMapper<PlanExam> {
}
