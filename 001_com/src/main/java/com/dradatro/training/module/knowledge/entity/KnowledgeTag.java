/*
 * Links a tag to a course in km_knowledge_tag, one row per course-tag pair.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识标签关联实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_knowledge_tag")
public class KnowledgeTag extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 课程ID
     */
    private Long knowledgeId;

    /**
     * 标签ID
     */
    private Long tagId;
}
