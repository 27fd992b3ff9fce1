/*
 * Maps a learning-progress row in km_knowledge_progress. It records one user's state on a course,
 * with a coursewareId narrowing it to a single courseware item. It holds a percentage, accumulated
 * seconds and the audio or video resume position. The user's department is stored on the row
 * itself, and planId ties the progress to a training plan when the source is training. Start and
 * completion times bracket the study.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.LearningSource;
import com.dradatro.training.common.enums.LearningStatus;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识学习进度实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_knowledge_progress")
public class KnowledgeProgress extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 课程ID
     */
    private Long knowledgeId;

    /**
     * 课件ID
     */
    private Long coursewareId;

    /**
     * 用户所属部门ID
     */
    private Long departmentId;

    /**
     * 学习状态
     */
    private LearningStatus status;

    /**
     * 进度（%）
     */
    private Integer progress;

    /**
     * 累计学习时长（秒）
     */
    private Long duration;

    /**
     * 音视频播放位置（秒）
     */
    private Long videoPosition;

    /**
     * 学习来源
     */
    private LearningSource source;

    /**
     * 培训计划ID（来源为培训时）
     */
    private Long planId;

    /**
     * 开始学习时间
     */
    private LocalDateTime startTime;

    /**
     * 完成时间
     */
    private LocalDateTime completeTime;
}
