/*
 * Maps one visibility target of a course in km_knowledge_target. A course can list several
 * departments, groups or users, each as its own row.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识可见目标实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_knowledge_target")
public class KnowledgeTarget extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 课程ID
     */
    private Long knowledgeId;

    /**
     * 目标类型：0 部门，1 小组，2 用户
     */
    private Integer targetType;

    /**
     * 目标ID
     */
    private Long targetId;
}
