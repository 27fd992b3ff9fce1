package com.dradatro.training.module.training.vo;

import lombok.Data;

import java.time.LocalDate;
import java.time.LocalDateTime;

/** 培训需求 VO */
@Data
public class TrainingDemandVO {

    /** 需求ID */
    private Long id;

    /** 需求标题 */
    private String title;

    /** 培训形式 */
    private Integer trainingForm;

    /** 培训形式名称 */
    private String trainingFormName;

    /** 培训目的 */
    private String purpose;

    /** 预计培训时间 */
    private LocalDate estimatedTime;

    /** 预计培训人数 */
    private Integer traineeCount;

    /** 培训场次 */
    private Integer sessionCount;

    /** 部门ID */
    private Long departmentId;

    /** 部门名称 */
    private String departmentName;

    /** 申请人ID */
    private Long applicantId;

    /** 申请人姓名 */
    private String applicantName;

    /** 需求状态 */
    private Integer status;

    /** 状态名称 */
    private String statusName;

    /** 审核人ID */
    private Long reviewerId;

    /** 审核人姓名 */
    private String reviewerName;

    /** 审核时间 */
    private LocalDateTime reviewTime;

    /** 审核意见 */
    private String reviewRemark;

    /** 创建人ID */
    private Long creatorId;

    /** 创建人姓名 */
    private String creatorName;

    /** 创建时间 */
    private LocalDateTime createTime;

    /** 更新时间 */
    private LocalDateTime updateTime;
}
