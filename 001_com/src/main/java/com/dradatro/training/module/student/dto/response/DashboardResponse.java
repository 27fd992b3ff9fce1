package com.dradatro.training.module.student.dto.response;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/** 学员工作台响应 */
@Data
public class DashboardResponse {

    /** 统计数据 */
    private Statistics statistics;

    /** 进行中的培训计划 */
    private List<TrainingPlanItem> trainingPlans;

    /** 待参加的考试 */
    private List<PendingExamItem> pendingExams;

    /** 统计数据 */
    @Data
    public static class Statistics {

        /** 待学习知识数 */
        private Integer pendingKnowledgeCount;

        /** 待参加考试数 */
        private Integer pendingExamCount;

        /** 整体培训进度（百分比） */
        private Integer trainingProgress;
    }

    /** 培训计划项 */
    @Data
    public static class TrainingPlanItem {

        /** 计划ID */
        private Long id;

        /** 计划标题 */
        private String title;

        /** 计划状态（PlanStatus 名称） */
        private String status;

        /** 完成进度（百分比） */
        private Integer progress;

        /** 结束日期 */
        private LocalDate endDate;
    }

    /** 待考项 */
    @Data
    public static class PendingExamItem {

        /** 考试ID */
        private Long id;

        /** 考试标题 */
        private String title;

        /** 考试结束时间 */
        private LocalDateTime endTime;

        /** 剩余考试次数 */
        private Integer remainingAttempts;
    }
}
