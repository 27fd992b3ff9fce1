package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.QuestionType;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 题目实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_question")
public class Question extends BaseEntity {

    /**
     * Maps a question-bank entry in ex_question: type, stem, options, answer and analysis. It is
     * classified by category and department and governed by a ContentStatus.
     */
    private QuestionType type;

    private String content;

    /**
     * All options are flattened into one String column, while QuestionDTO and QuestionVO carry
     * them as key/value lists.
     */
    private String options;

    private String answer;

    private String analysis;

    private Long categoryId;

    private Long departmentId;

    private Long creatorId;

    private ContentStatus status;

    private LocalDateTime publishTime;
}
