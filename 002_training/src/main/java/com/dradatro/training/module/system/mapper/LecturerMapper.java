/*
 * MyBatis-Plus mapper for Lecturer that adds one paged query returning LecturerVO rows instead of
 * entities.
 */
package com.dradatro.training.module.system.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.dradatro.training.module.system.entity.Lecturer;
import com.dradatro.training.module.system.vo.LecturerVO;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LecturerMapper extends BaseMapper<Lecturer> {

    IPage<LecturerVO> selectLecturerPage(IPage<LecturerVO> page,
                                          @Param("departmentId") Long departmentId,
                                          @Param("levelId") Long levelId);
}
