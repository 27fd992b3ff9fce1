package com.dradatro.training.module.training.dto;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

import java.time.LocalDate;
import java.util.List;

/** 培训计划创建/更新 DTO */
@Data
public class TrainingPlanDTO {

    /** 计划ID（更新时必填） */
    private Long id;

    /** 计划标题 */
    private String title;

    /** 计划描述 */
    private String description;

    /** 开始日期 */
    @NotNull(message = "开始日期不能为空")
    private LocalDate startDate;

    /** 结束日期 */
    @NotNull(message = "结束日期不能为空")
    private LocalDate endDate;

    /** 所属部门ID（管理员指定） */
    private Long departmentId;

    /** 关联知识列表 */
    private List<PlanKnowledgeDTO> knowledgeList;

    /** 关联考试列表 */
    private List<PlanExamDTO> examList;

    /** 培训对象列表 */
    private List<PlanTargetDTO> targets;

    /** 计划关联知识 */
    @Data
    public static class PlanKnowledgeDTO {

        /** 知识ID */
        private Long knowledgeId;

        /** 是否必学 */
        private Boolean required;

        /** 排序 */
        private Integer sortOrder;
    }

    /** 计划关联考试 */
    @Data
    public static class PlanExamDTO {

        /** 考试ID */
        private Long examId;

        /** 是否必考 */
        private Boolean required;

        /** 排序 */
        private Integer sortOrder;
    }

    /** 计划培训对象 */
    @Data
    public static class PlanTargetDTO {

        /** 对象类型（TargetType 名称） */
        private String targetType;

        /** 对象ID */
        private Long targetId;
    }
}
