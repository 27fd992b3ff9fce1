package com.dradatro.training.module.student.vo;

import lombok.Data;

import java.time.LocalDateTime;

/** 学员学习记录 VO */
@Data
public class LearningRecordVO {

    /** 进度记录ID */
    private Long id;

    /** 知识ID */
    private Long knowledgeId;

    /** 知识标题 */
    private String knowledgeTitle;

    /** 知识类型（KnowledgeType 名称） */
    private String knowledgeType;

    /** 学习状态（LearningStatus 编码） */
    private String status;

    /** 学习进度（百分比） */
    private Integer progress;

    /** 学习时长（秒） */
    private Long duration;

    /** 学习来源（LearningSource 编码） */
    private String source;

    /** 培训计划ID */
    private Long planId;

    /** 培训计划标题 */
    private String planTitle;

    /** 开始学习时间 */
    private LocalDateTime startTime;

    /** 完成时间 */
    private LocalDateTime completeTime;
}
