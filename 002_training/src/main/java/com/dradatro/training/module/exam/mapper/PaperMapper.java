package com.dradatro.training.module.exam.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.exam.entity.Paper;

import org.apache.ibatis.annotations.Mapper;

/**
 * 试卷 Mapper
 */
@Mapper
public interface PaperMapper extends BaseMapper<Paper> {
}
