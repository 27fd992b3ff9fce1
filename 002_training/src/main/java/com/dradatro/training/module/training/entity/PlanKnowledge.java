package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 培训计划知识点实体
 * 记录培训计划关联的知识点
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("tr_plan_knowledge")
public class PlanKnowledge extends BaseEntity {

    // ========== 关联 ==========

    /**
     * 培训计划ID
     */
    private Long planId;

    /**
     * 知识点ID
     */
    private Long knowledgeId;

    // ========== 配置 ==========

    /**
     * 是否必学
     */
    private Boolean required;

    /**
     * 排序
     */
    private Integer sortOrder;

}
