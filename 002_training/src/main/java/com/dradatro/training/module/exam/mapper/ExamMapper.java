package com.dradatro.training.module.exam.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.exam.entity.Exam;

import org.apache.ibatis.annotations.Mapper;

/**
 * 考试 Mapper
 */
@Mapper
public interface ExamMapper extends BaseMapper<Exam> {
}
