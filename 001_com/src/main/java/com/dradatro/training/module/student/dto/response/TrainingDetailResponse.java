package com.dradatro.training.module.student.dto.response;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

/** 学员培训详情响应 */
@Data
public class TrainingDetailResponse {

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

    /** 计划状态（PlanStatus 名称） */
    private String status;

    /** 关联知识列表 */
    private List<KnowledgeItem> knowledgeList;

    /** 关联考试列表 */
    private List<ExamItem> examList;

    /** 完成进度（百分比） */
    private Integer progress;

    /** 是否已完成 */
    private Boolean completed;

    /** 知识项 */
    @Data
    public static class KnowledgeItem {

        /** 知识ID */
        private Long id;

        /** 知识标题 */
        private String title;

        /** 知识类型（KnowledgeType 名称） */
        private String type;

        /** 是否必学 */
        private Boolean required;

        /** 学习状态（LearningStatus 编码） */
        private String learningStatus;

        /** 学习进度（百分比） */
        private Integer learningProgress;
    }

    /** 考试项 */
    @Data
    public static class ExamItem {

        /** 考试ID */
        private Long id;

        /** 考试标题 */
        private String title;

        /** 是否必考 */
        private Boolean required;

        /** 最高分 */
        private Integer bestScore;

        /** 是否已通过 */
        private Boolean passed;
    }
}
