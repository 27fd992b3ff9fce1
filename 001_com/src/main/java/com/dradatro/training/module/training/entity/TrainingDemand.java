/*
 * Holds one training demand record that MyBatis-Plus maps to the tr_training_demand table: its
 * title, form, purpose, planned date, head and session counts, department, applicant, status,
 * review fields and creator. Getters and setters only read and write the fields, with no checks.
 * toString, equals and hashCode all read state through the getters. equals and hashCode first
 * defer to BaseEntity and then cover the same thirteen own fields in the same order, so equal
 * objects get equal hashes. Since every field is mutable, don't change an instance while it is a
 * key in a hash-based set or map.
 */
package com.dradatro.training.module.training.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.DemandStatus;
import com.dradatro.training.common.enums.TrainingForm;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * 培训需求实体类
 * <p>
 * 对应表：tr_training_demand
 */
@TableName("tr_training_demand")
public class TrainingDemand extends BaseEntity {

    /**
     * Java serialization uses this version stamp; change it only when old serialized data should
     * be rejected after a field change.
     */
    private static final long serialVersionUID = 1L;

    /** 需求标题 */
    private String title;

    /** 培训形式 */
    private TrainingForm trainingForm;

    /** 培训目的 */
    private String purpose;

    /** 预估培训实施时间 */
    private LocalDate estimatedTime;

    /** 培训人员规模 */
    private Integer traineeCount;

    /** 培训场次规模 */
    private Integer sessionCount;

    /** 申报单位 ID */
    private Long departmentId;

    /** 申报人 ID */
    private Long applicantId;

    /** 状态 */
    private DemandStatus status;

    /** 审核人 ID */
    private Long reviewerId;

    public String getTitle() { return title; }
    public TrainingForm getTrainingForm() { return trainingForm; }
    public String getPurpose() { return purpose; }
    public LocalDate getEstimatedTime() { return estimatedTime; }
    public Integer getTraineeCount() { return traineeCount; }
    public Integer getSessionCount() { return sessionCount; }
    public Long getDepartmentId() { return departmentId; }
    public Long getApplicantId() { return applicantId; }
    public DemandStatus getStatus() { return status; }
    public Long getReviewerId() { return reviewerId; }
    /**
     * reviewTime, reviewRemark and creatorId are declared at the bottom of the class; methods may
     * refer to fields declared later, so this order is legal.
     */
    public LocalDateTime getReviewTime() { return reviewTime; }
    public String getReviewRemark() { return reviewRemark; }
    public Long getCreatorId() { return creatorId; }

    public void setTitle(final String title) { this.title = title; }
    public void setTrainingForm(final TrainingForm trainingForm) { this.trainingForm = trainingForm; }
    public void setPurpose(final String purpose) { this.purpose = purpose; }
    public void setEstimatedTime(final LocalDate estimatedTime) { this.estimatedTime = estimatedTime; }
    public void setTraineeCount(final Integer traineeCount) { this.traineeCount = traineeCount; }
    public void setSessionCount(final Integer sessionCount) { this.sessionCount = sessionCount; }
    public void setDepartmentId(final Long departmentId) { this.departmentId = departmentId; }
    public void setApplicantId(final Long applicantId) { this.applicantId = applicantId; }
    public void setStatus(final DemandStatus status) { this.status = status; }
    public void setReviewerId(final Long reviewerId) { this.reviewerId = reviewerId; }
    public void setReviewTime(final LocalDateTime reviewTime) { this.reviewTime = reviewTime; }
    public void setReviewRemark(final String reviewRemark) { this.reviewRemark = reviewRemark; }
    public void setCreatorId(final Long creatorId) { this.creatorId = creatorId; }

    /**
     * Only this class's own fields are printed, because BaseEntity's toString is not called; a
     * null field prints as "null" and enums print through their own toString.
     */
    @Override public String toString() { 
        return "TrainingDemand(title=" + getTitle() + ", trainingForm=" + getTrainingForm() 
            + ", purpose=" + getPurpose() + ", estimatedTime=" + getEstimatedTime() 
            + ", traineeCount=" + getTraineeCount() + ", sessionCount=" + getSessionCount() 
            + ", departmentId=" + getDepartmentId() + ", applicantId=" + getApplicantId() 
            + ", status=" + getStatus() + ", reviewerId=" + getReviewerId() 
            + ", reviewTime=" + getReviewTime() + ", reviewRemark=" + getReviewRemark() 
            + ", creatorId=" + getCreatorId() + ")"; 
    }

    /**
     * Checks run cheapest first: identity, then type through the instanceof pattern, then
     * canEqual, then BaseEntity, and only then the own fields.
     */
    @Override public boolean equals(final Object o) { 
        if (o == this) return true; 
        if (!(o instanceof TrainingDemand other)) return false; 
        // Asking the other object's canEqual keeps equality symmetric: a subclass that overrides
        // canEqual to reject plain TrainingDemand makes the comparison false in both directions.
        if (!other.canEqual(this)) return false; 
        // Both objects must also pass BaseEntity.equals before any own field is compared.
        if (!super.equals(o)) return false;
        Object this$traineeCount = this.getTraineeCount(), other$traineeCount = other.getTraineeCount(); 
        // Null-safe rule used for every field: two nulls match, one null does not, otherwise value
        // equals decides, so two separately boxed Integer 30 values are equal.
        if (this$traineeCount == null ? other$traineeCount != null : !this$traineeCount.equals(other$traineeCount)) return false; 
        Object this$sessionCount = this.getSessionCount(), other$sessionCount = other.getSessionCount(); 
        if (this$sessionCount == null ? other$sessionCount != null : !this$sessionCount.equals(other$sessionCount)) return false; 
        Object this$departmentId = this.getDepartmentId(), other$departmentId = other.getDepartmentId(); 
        if (this$departmentId == null ? other$departmentId != null : !this$departmentId.equals(other$departmentId)) return false; 
        Object this$applicantId = this.getApplicantId(), other$applicantId = other.getApplicantId(); 
        if (this$applicantId == null ? other$applicantId != null : !this$applicantId.equals(other$applicantId)) return false; 
        Object this$reviewerId = this.getReviewerId(), other$reviewerId = other.getReviewerId(); 
        if (this$reviewerId == null ? other$reviewerId != null : !this$reviewerId.equals(other$reviewerId)) return false; 
        Object this$creatorId = this.getCreatorId(), other$creatorId = other.getCreatorId(); 
        if (this$creatorId == null ? other$creatorId != null : !this$creatorId.equals(other$creatorId)) return false; 
        Object this$title = this.getTitle(), other$title = other.getTitle(); 
        if (this$title == null ? other$title != null : !this$title.equals(other$title)) return false; 
        Object this$trainingForm = this.getTrainingForm(), other$trainingForm = other.getTrainingForm(); 
        if (this$trainingForm == null ? other$trainingForm != null : !this$trainingForm.equals(other$trainingForm)) return false; 
        Object this$purpose = this.getPurpose(), other$purpose = other.getPurpose(); 
        if (this$purpose == null ? other$purpose != null : !this$purpose.equals(other$purpose)) return false; 
        Object this$estimatedTime = this.getEstimatedTime(), other$estimatedTime = other.getEstimatedTime(); 
        if (this$estimatedTime == null ? other$estimatedTime != null : !this$estimatedTime.equals(other$estimatedTime)) return false; 
        Object this$status = this.getStatus(), other$status = other.getStatus(); 
        // Status and trainingForm are enums, so equals here amounts to comparing the same
        // constant.
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false; 
        Object this$reviewTime = this.getReviewTime(), other$reviewTime = other.getReviewTime(); 
        if (this$reviewTime == null ? other$reviewTime != null : !this$reviewTime.equals(other$reviewTime)) return false; 
        Object this$reviewRemark = this.getReviewRemark(), other$reviewRemark = other.getReviewRemark(); 
        if (this$reviewRemark == null ? other$reviewRemark != null : !this$reviewRemark.equals(other$reviewRemark)) return false; 
        // Reached only when all thirteen own fields have matched.
        return true; 
    }

    /**
     * A subclass that adds fields should override this together with equals and hashCode, or a
     * parent and child instance could compare equal.
     */
    @Override
    protected boolean canEqual(final Object other) { return other instanceof TrainingDemand; }

    @Override
    public int hashCode() { 
        // Each step computes result = result * 59 + field hash, with 43 standing in for null; int
        // overflow wraps silently, which is harmless for hashing.
        final int PRIME = 59; 
        int result = super.hashCode(); 
        // Integer.hashCode is the value itself: with a base of h, traineeCount 30 gives h * 59 +
        // 30, and a null gives h * 59 + 43.
        Object $traineeCount = this.getTraineeCount(); result = result * PRIME + ($traineeCount == null ? 43 : $traineeCount.hashCode()); 
        Object $sessionCount = this.getSessionCount(); result = result * PRIME + ($sessionCount == null ? 43 : $sessionCount.hashCode()); 
        // Long.hashCode folds the high and low 32 bits, so departmentId 1L contributes 1.
        Object $departmentId = this.getDepartmentId(); result = result * PRIME + ($departmentId == null ? 43 : $departmentId.hashCode()); 
        Object $applicantId = this.getApplicantId(); result = result * PRIME + ($applicantId == null ? 43 : $applicantId.hashCode()); 
        Object $reviewerId = this.getReviewerId(); result = result * PRIME + ($reviewerId == null ? 43 : $reviewerId.hashCode()); 
        Object $creatorId = this.getCreatorId(); result = result * PRIME + ($creatorId == null ? 43 : $creatorId.hashCode()); 
        Object $title = this.getTitle(); result = result * PRIME + ($title == null ? 43 : $title.hashCode()); 
        Object $trainingForm = this.getTrainingForm(); result = result * PRIME + ($trainingForm == null ? 43 : $trainingForm.hashCode()); 
        Object $purpose = this.getPurpose(); result = result * PRIME + ($purpose == null ? 43 : $purpose.hashCode()); 
        Object $estimatedTime = this.getEstimatedTime(); result = result * PRIME + ($estimatedTime == null ? 43 : $estimatedTime.hashCode()); 
        // An enum's hashCode is identity-based, so this hash can differ between JVM runs and must
        // not be stored or sent to another process.
        Object $status = this.getStatus(); result = result * PRIME + ($status == null ? 43 : $status.hashCode()); 
        Object $reviewTime = this.getReviewTime(); result = result * PRIME + ($reviewTime == null ? 43 : $reviewTime.hashCode()); 
        Object $reviewRemark = this.getReviewRemark(); result = result * PRIME + ($reviewRemark == null ? 43 : $reviewRemark.hashCode()); 
        // Uses the same fields and the same super call as equals, which keeps the equals/hashCode
        // contract.
        return result; 
    }

    /** 审核时间 */
    private LocalDateTime reviewTime;

    /** 审核意见 */
    private String reviewRemark;

    /** 创建人 ID */
    private Long creatorId;
}
