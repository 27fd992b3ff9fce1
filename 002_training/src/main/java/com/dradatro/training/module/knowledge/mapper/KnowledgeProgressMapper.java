package com.dradatro.training.module.knowledge.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.dradatro.training.module.knowledge.entity.KnowledgeProgress;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 知识学习进度 Mapper
 */
@Mapper
public interface KnowledgeProgressMapper extends BaseMapper<KnowledgeProgress> {
    
    /**
     * 查询用户对某知识的学习进度
     */
    @Select("SELECT * FROM km_knowledge_progress WHERE user_id = #{userId} AND knowledge_id = #{knowledgeId} AND deleted = 0")
    KnowledgeProgress selectByUserAndKnowledge(@Param("userId") Long userId, @Param("knowledgeId") Long knowledgeId);
    
    /**
     * 统计计划下用户完成的知识点数
     */
    @Select("SELECT COUNT(*) FROM km_knowledge_progress WHERE user_id = #{userId} AND plan_id = #{planId} AND status = 'COMPLETED' AND deleted = 0")
    int countCompletedByPlan(@Param("planId") Long planId, @Param("userId") Long userId);
    
    /**
     * 统计部门知识点完成数
     */
    @Select("SELECT COUNT(*) FROM km_knowledge_progress WHERE user_id = #{userId} AND department_id = #{departmentId} AND status = 'COMPLETED' AND deleted = 0")
    int countCompletedByDepartment(@Param("userId") Long userId, @Param("departmentId") Long departmentId);
    
    /**
     * 统计用户总学习时长
     */
    @Select("SELECT COALESCE(SUM(duration), 0) FROM km_knowledge_progress WHERE user_id = #{userId} AND deleted = 0")
    long sumDurationByUser(@Param("userId") Long userId);
}
