package com.dradatro.training.module.training.vo;

import java.io.Serializable;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 月度培训计划视图对象
 */
@Data
public class MonthlyPlanVO implements Serializable {

    /**
     * Fixed serialization version: Java deserialization accepts older streams only while this
     * stays the same. Added fields then read as null, but retyping or removing a field breaks
     * those streams, so change this value when doing either.
     */
    private static final long serialVersionUID = 1L;

    // --- 基础字段 ---

    /** 计划ID */
    private Long id;

    /** 计划名称 */
    private String planName;

    /** 计划月份 */
    private String planMonth;

    /** 培训主题 */
    private String trainingTheme;

    /** 培训形式ID */
    private Integer trainingForm;

    /** 培训形式名称 */
    private String trainingFormName;

    /** 培训目的 */
    private String purpose;

    /** 培训时间 */
    private String trainingYearMonth;

    /** 培训人次 */
    private Integer traineeCount;

    /** 培训期次 */
    private Integer sessionCount;

    // --- 部门与执行人 ---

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

    // --- 状态信息 ---

    /** 状态 */
    private Integer status;

    /** 状态名称 */
    private String statusName;

    // --- 审计信息 ---

    /** 创建人ID */
    private Long creatorId;

    /** 创建人姓名 */
    private String creatorName;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
