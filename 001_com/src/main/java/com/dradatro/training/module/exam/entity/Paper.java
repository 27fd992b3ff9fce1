/*
 * Maps a paper in ex_paper with its score, timing and pass settings and a ContentStatus. Its
 * questions live in PaperQuestion rows keyed by paperId.
 */
package com.dradatro.training.module.exam.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ContentStatus;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 试卷实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("ex_paper")
public class Paper extends BaseEntity {

    private String title;

    private String description;

    /**
     * Stored apart from the per-question scores in PaperQuestion, so nothing in this class keeps
     * the two totals in agreement.
     */
    private Integer totalScore;

    private Integer duration;

    private Integer passScore;

    private Long departmentId;

    private Long creatorId;

    private ContentStatus status;

    private LocalDateTime publishTime;
}
