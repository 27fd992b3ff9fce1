/*
 * Links one question into one paper in ex_paper_question, with its points and position. This lets
 * the same question carry different scores in different papers.
 */
package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 试卷题目关联实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_paper_question")
public class PaperQuestion extends BaseEntity {

    private Long paperId;

    private Long questionId;

    private Integer score;

    private Integer sortOrder;
}
