package com.dradatro.training.module.exam.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.exam.entity.ExamTarget;

import org.apache.ibatis.annotations.Mapper;

/**
 * 考试对象 Mapper
 */
@Mapper
public interface ExamTargetMapper extends BaseMapper<ExamTarget> {
}
