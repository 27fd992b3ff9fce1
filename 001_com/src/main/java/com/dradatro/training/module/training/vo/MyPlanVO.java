package com.dradatro.training.module.training.vo;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

/** 我的培训计划 VO */
@Data
public class MyPlanVO {

    /** 计划ID */
    private Long planId;

    /** 计划标题 */
    private String planTitle;

    /** 计划描述 */
    private String planDescription;

    /** 开始日期 */
    private LocalDate startDate;

    /** 结束日期 */
    private LocalDate endDate;

    /** 计划状态（PlanStatus 名称） */
    private String status;

    /** 状态名称 */
    private String statusName;

    /** 知识总数 */
    private Integer totalKnowledge;

    /** 已学知识数 */
    private Integer learnedKnowledge;

    /** 考试总数 */
    private Integer totalExam;

    /** 已通过考试数 */
    private Integer passedExam;

    /** 学习进度百分比 */
    private Integer progressPercent;

    /** 考试进度列表 */
    private List<ExamProgressVO> examProgress;

    /** 知识进度列表（详情） */
    private List<KnowledgeProgressVO> knowledgeProgress;

    /** 考试进度 */
    @Data
    public static class ExamProgressVO {

        /** 考试ID */
        private Long examId;

        /** 考试标题 */
        private String examTitle;

        /** 是否必考 */
        private Boolean required;

        /** 是否已通过 */
        private Boolean passed;
    }

    /** 知识进度 */
    @Data
    public static class KnowledgeProgressVO {

        /** 知识ID */
        private Long knowledgeId;

        /** 知识标题 */
        private String knowledgeTitle;

        /** 知识类型（KnowledgeType 名称） */
        private String knowledgeType;

        /** 是否必学 */
        private Boolean required;

        /** 是否已学 */
        private Boolean learned;
    }
}
