package com.dradatro.training.module.training.vo;

import lombok.Data;

import java.io.Serializable;
import java.time.LocalDateTime;

/**
 * 年度计划 VO
 * <p>
 * 用于展示年度计划信息。
 */
@Data
public class AnnualPlanVO implements Serializable {

    /**
     * Fixed version ID for Java serialization. Changing it makes previously serialized instances
     * fail to deserialize with InvalidClassException. Keeping it lets fields be added or removed
     * compatibly: unknown fields are skipped and missing ones stay null, since every field here is
     * an object type.
     */
    private static final long serialVersionUID = 1L;

    /** 计划ID */
    private Long id;

    /** 计划名称 */
    private String planName;

    /** 培训年度 */
    private Integer planYear;

    /** 培训主题 */
    private String trainingTheme;

    /** 培训形式 */
    private Integer trainingForm;

    /** 培训形式名称 */
    private String trainingFormName;

    /** 培训目的 */
    private String purpose;

    /** 计划培训年月 */
    private String trainingYearMonth;

    /** 预计培训人数 */
    private Integer traineeCount;

    /** 培训场次数 */
    private Integer sessionCount;

    /** 执行部门ID */
    private Long executeDepartmentId;

    /** 执行部门名称 */
    private String departmentName;

    /** 负责人ID */
    private Long responsiblePersonId;

    /** 负责人姓名 */
    private String responsiblePersonName;

    /** 执行人ID列表 */
    private String executorIds;

    /** 计划状态 */
    private Integer status;

    /** 状态名称 */
    private String statusName;

    /** 计划来源类型 */
    private Integer sourceType;

    /** 计划来源类型名称 */
    private String sourceTypeName;

    /** 来源需求ID */
    private Long sourceDemandId;

    /** 来源需求标题 */
    private String sourceDemandTitle;

    /** 创建人ID */
    private Long creatorId;

    /** 创建人姓名 */
    private String creatorName;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
