package com.dradatro.training.module.student.vo;

import lombok.Data;

import java.time.LocalDate;

/** 学员培训 VO */
@Data
public class StudentTrainingVO {

    /** 计划ID */
    private Long id;

    /** 计划标题 */
    private String title;

    /** 计划描述 */
    private String description;

    /** 开始日期 */
    private LocalDate startDate;

    /** 结束日期 */
    private LocalDate endDate;

    /** 计划状态（PlanStatus 编码） */
    private Integer status;

    /** 状态名称 */
    private String statusName;

    /** 必学知识数 */
    private Integer requiredKnowledgeCount;

    /** 已完成知识数 */
    private Integer completedKnowledgeCount;

    /** 必考考试数 */
    private Integer requiredExamCount;

    /** 已通过考试数 */
    private Integer passedExamCount;

    /** 完成进度（百分比） */
    private Integer progress;

    /** 是否已完成 */
    private Boolean completed;
}
