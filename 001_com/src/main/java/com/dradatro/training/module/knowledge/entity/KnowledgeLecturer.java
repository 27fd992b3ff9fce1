/*
 * Links a lecturer to a course in km_knowledge_lecturer, one row per pair, with sortOrder fixing
 * the order in which lecturers are listed.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识课程讲师关联实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_knowledge_lecturer")
public class KnowledgeLecturer extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 课程ID
     */
    private Long knowledgeId;

    /**
     * 讲师ID
     */
    private Long lecturerId;

    /**
     * 排序
     */
    private Integer sortOrder;
}
