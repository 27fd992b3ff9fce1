/*
 * Maps a knowledge course in km_knowledge, holding its description, classification, study
 * settings, ContentStatus, view counter and publish time. Type and file size are kept on the
 * course even though each Courseware row also has its own. Courseware, lecturer, tag,
 * visible-target, progress and review rows all refer back to the course through knowledgeId. Any
 * change to a course id therefore touches all of those tables. The type and status are enums here,
 * while KnowledgeDTO and KnowledgeQueryDTO pass such values as strings or integers.
 */
package com.dradatro.training.module.knowledge.entity;

import com.baomidou.mybatisplus.annotation.TableName;
import com.dradatro.training.common.base.BaseEntity;
import com.dradatro.training.common.enums.ContentStatus;
import com.dradatro.training.common.enums.KnowledgeType;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 知识课程实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableName("km_knowledge")
public class Knowledge extends BaseEntity {

    /**
     * A fixed serialVersionUID keeps the serialized form stable across recompiles.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 标题
     */
    private String title;

    /**
     * 简介
     */
    private String description;

    /**
     * 分类ID
     */
    private Long categoryId;

    /**
     * 所属部门ID
     */
    private Long departmentId;

    /**
     * 类型
     */
    private KnowledgeType type;

    /**
     * 文件大小（字节）
     */
    private Long fileSize;

    /**
     * 封面地址
     */
    private String coverUrl;

    /**
     * 难度
     */
    private Integer difficulty;

    /**
     * 学习类型
     */
    private Integer studyType;

    /**
     * 原创性
     */
    private Integer originality;

    /**
     * 是否允许下载
     */
    private Integer allowDownload;

    /**
     * 完成方式：ALL / ANY
     */
    private String completeMode;

    /**
     * 可见范围：0 全院，1 本部门，2 指定
     */
    private Integer visibleScope;

    /**
     * 奖励学分
     */
    private Integer rewardCredits;

    /**
     * 预计学习时长
     */
    private Integer estimatedTime;

    /**
     * 状态
     */
    private ContentStatus status;

    /**
     * 浏览量
     */
    private Integer viewCount;

    /**
     * 创建人ID
     */
    private Long creatorId;

    /**
     * 发布时间
     */
    private LocalDateTime publishTime;
}
