package com.dradatro.training.module.training.vo;

import com.dradatro.training.module.knowledge.vo.KnowledgeVO;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/** 培训计划 VO */
@Data
public class TrainingPlanVO {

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

    /** 所属部门ID */
    private Long departmentId;

    /** 所属部门名称 */
    private String departmentName;

    /** 计划状态（PlanStatus 名称） */
    private String status;

    /** 状态名称 */
    private String statusName;

    /** 创建人ID */
    private Long creatorId;

    /** 创建人姓名 */
    private String creatorName;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 关联知识数 */
    private Integer knowledgeCount;

    /** 培训对象数 */
    private Integer participantCount;

    /** 关联考试数 */
    private Integer examCount;

    /** 关联知识列表（详情） */
    private List<PlanKnowledgeVO> knowledgeList;

    /** 关联考试列表（详情） */
    private List<PlanExamVO> examList;

    /** 培训对象列表（详情） */
    private List<PlanTargetVO> targets;

    /** 计划关联知识 */
    @Data
    public static class PlanKnowledgeVO {

        /** 关联ID */
        private Long id;

        /** 知识ID */
        private Long knowledgeId;

        /** 是否必学 */
        private Boolean required;

        /** 排序 */
        private Integer sortOrder;

        /** 知识信息 */
        private KnowledgeVO knowledge;
    }

    /** 计划关联考试 */
    @Data
    public static class PlanExamVO {

        /** 关联ID */
        private Long id;

        /** 考试ID */
        private Long examId;

        /** 是否必考 */
        private Boolean required;

        /** 排序 */
        private Integer sortOrder;

        /** 考试标题 */
        private String examTitle;
    }

    /** 计划培训对象 */
    @Data
    public static class PlanTargetVO {

        /** 关联ID */
        private Long id;

        /** 对象类型（TargetType 名称） */
        private String targetType;

        /** 对象类型名称 */
        private String targetTypeName;

        /** 对象ID */
        private Long targetId;

        /** 对象名称 */
        private String targetName;
    }
}
